/*
 * Models one car on a tile track in fixed-point units of 1/32 pixel. It drives the car's physics,
 * steering and screen placement through static helpers and shared state in Main, such as the car
 * array, camera, track points and timers. spawn sets the position and creates the Random that
 * setMode, decide and the boost pads use, so it must run first. Each frame, decide turns a control
 * source into steering bits or a velocity, and applyInput blends velocity toward the heading with
 * bounces and friction. update then moves the car, applies tile effects and collisions, and
 * computes the clip box that drawSprite and drawShadow use. updateRoute derives lap progress by
 * sampling the track path.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Racer {
	
	/**
	 * Position in 1/32-pixel units: spawn shifts pixel coordinates left by 5 and the drawing code
	 * shifts them back right by 5.
	 */
	public int posX;
	public int posY;

	/**
	 * Displacement per update in the same 1/32-pixel units, added to posX and posY unless skipMove
	 * is set.
	 */
	public int velX;
	public int velY;

	/**
	 * Heading where angle >> 5 gives one of 16 sprite directions and angle >> 4 one of 32 steering
	 * steps.
	 */
	public short angle;

	public boolean active;

	public boolean skipMove;

	/**
	 * Height above the ground, driven by hopSpeed, which loses 2 every update; the sprite is
	 * raised by hopHeight / 4 pixels.
	 */
	public int hopHeight;

	public int hopSpeed;

	private byte spriteIndex;

	public boolean onScreen;

	public boolean hidden;

	private boolean drawPending;

	public boolean turning;

	public boolean skidding;

	public short drawX;

	public int transform;

	public short drawY;

	private short shadowX;

	private short shadowY;

	private short screenLeft;

	private short screenTop;

	private short screenRight;

	private short screenBottom;

	private short clipWidth;

	private short clipHeight;

	/**
	 * Counts down in update; while it is nonzero, applyInput blends velocity with divisor 40
	 * instead of 45.
	 */
	public short turnCooldown;

	/**
	 * While nonzero, steering is fixed at -30 and the velocity gets a jitter that cycles with
	 * tick.
	 */
	public short boostTimer;

	public short frameCounter;

	/**
	 * Path progress plus lapOffset, so it keeps growing across laps; it stays -1 until the first
	 * route sample.
	 */
	public int raceProgress;

	public int lapCount;

	public int lapOffset;

	public int stuckTimer;

	public int tick;

	public int pathSegment;

	public int pathProgress;

	public int angleIndex;

	private int wanderX;

	private int wanderY;

	public boolean finished;

	public int finishFrames;

	public Random random;

	public int seed;

	public int pace;

	public int waypointIndex;

	/**
	 * Each applyInput while it is positive halves the velocity and lowers it by one; values above
	 * 50 also add steering.
	 */
	public int slowTimer;

	public int targetX;

	public int targetY;

	public int throttle;

	public int dirX;

	public int dirY;

	public int maxThrottle;

	/**
	 * Chooses the control source in decide: 1 uses the key mask, 3 uses Main.readBits, 5 follows
	 * waypoints, and 2 steers along the path.
	 */
	public int mode;

	public boolean canReset;
	
	public Racer() {
		velX = 0;
		velY = 0;
		angle = 0;
		skipMove = false;
		onScreen = false;
		hidden = false;
		drawPending = false;
		hopHeight = 0;
		hopSpeed = 0;
		turning = false;
		skidding = false;
		turnCooldown = 0;
		boostTimer = 0;
		frameCounter = 0;
		raceProgress = -1;
		lapCount = 0;
		lapOffset = 0;
		stuckTimer = 0;
		finished = false;
		finishFrames = 0;
	}
	
	/**
	 * Converts pixel arguments to fixed point, e.g. x 10 becomes 320, and a direction argument of
	 * 3 becomes angle 96.
	 */
	public final void spawn(int posX, int posY, int angle, byte spriteIndex) {
		active = false;
		this.posX = posX << 5;
		this.posY = posY << 5;
		this.angle = (short) (angle << 5);
		this.spriteIndex = spriteIndex;
		slowTimer = 0;
		random = new Random();
		seed = (int) System.currentTimeMillis();
		random.setSeed(seed);
	}

	public final void update() {
		// The hop is ballistic: on landing the car restarts at height 4 with two-thirds of the
		// impact speed, e.g. hopSpeed -9 becomes (9 * 4) / 6 = 6.
		hopSpeed -= 2;
		hopHeight += hopSpeed;
		if ( hopHeight < 0 ) {
			// Landing during a skid ends the turn and snaps the skid headings to their exit
			// headings.
			if (turning && skidding) {
				turning = false;
				skidding = false;
				if (angle == 432) angle = 452;
				if (angle == 190 || angle == 282) angle = 210;
			}
			
			hopHeight = 4;

			hopSpeed = (Math.abs(hopSpeed) << 2) / 6;
		}
		
		// skipMove holds the car in place for exactly one update, because it is cleared right
		// after.
		if (!skipMove) {
			posX += velX;
			posY += velY;
		}
		skipMove = false;

		if (turnCooldown > 0) turnCooldown--;
		if (boostTimer > 0) boostTimer--;
		
		// Set turn scripting
		int curSurface = Main.tileAt(this, 0, 0);
		switch(curSurface)
		{
			case 1:
			case 6:
			case 7:
			case 21:
			case 22:
			case 27:
			case 36:
			case 40:
			case 48:
			case 49:
			case 50:
			case 68:
			case 69:
			case 86:
				if(turning)
				{
					if(angle == 26) angle = 432;
					if(angle == 190) angle = 282;
					skidding = true;
					if (Math.abs(velX) > 20 && Math.abs(velX) > 20) {
						Main.tryStartHop(this, 16 + frameCounter % 3);
						
						// only the player's skid is heard
						if (this == Main.cars[0])
							Main.playSound(Main.tuneCrash);
					}
				}
				break;
		}


		switch(curSurface)
		{
			case 4:
			case 5:
			case 6:
			case 20:
			case 19:
			case 18:
			case 17:
			case 34:
			case 33:
			case 32:
			case 27:
			case 40:
			case 35:
				// A scripted left turn starts only when the car is not already turning and its
				// heading is near 0 (below 72 or above 342); it forces the velocity and the angle.
				if( (turning != true ) && ((angle < 72 ) || (angle > 342 )) )
				{
					turning = true;
					velX = 100;
					velY = 50;

					turnCooldown = 15;
					angle = 26;	// left turn.
				}
				break;
		
			case 37:
			case 38:
			case 39:
			case 54:
			case 55:
			case 53:
			case 41:
			case 25:
			case 21:
			case 24:
			case 22:
			case 7:
			case 8:
			case 36:
				// The mirror case starts a right turn for headings from 72 to 342.
				if( (turning != true) && ((angle >= 72 ) && (angle <= 342 )) )
				{
					turning = true;
					velX = -100;
					velY = -50;

					angle = 190;	// right turn.
					turnCooldown = 15;
				}
				break;
						
			case 48:
				turning = false;
				break;
				
			case 57:
			case 58:
				// Boost pads act only on a low, moving car; the timer becomes 14 plus
				// randomIntFrom(random, 10).
				if (hopHeight < 10) {
					if (Main.isMoving(this)) {
						if (this == Main.cars[0]) {
								Main.playSound(Main.tuneBoost);
						}
						boostTimer = (short)(14 + Main.randomIntFrom(random, 10));
					}
				}
				break;
				
			// little ramps & jumpers
			
			case 78:
			{
				 // On ramp tiles the sign of each velocity axis decides whether the car approaches
				 // from the launching side; only then is it pushed and re-angled.
				 int dx = (velX > 0) ? 1 : (velX < 0) ? -1 : 0;
				 int dy = (velY > 0) ? 1 : (velY < 0) ? -1 : 0;

				 if (dx != 1 && dy != 1) { // moving up / left

					Main.pushCar(this, -400, -200);
					Main.setCarAngle(this, 217);
					
					if (this == Main.cars[0]) {
						Main.playSound(Main.tuneJump);
					}
				 }
			}
			break;

			case 79:
			{
				 int dx = (velX > 0) ? 1 : (velX < 0) ? -1 : 0;
				 int dy = (velY > 0) ? 1 : (velY < 0) ? -1 : 0;
				 if (dx != -1 && dy != 1) { // moving up / right
	
					Main.pushCar(this, 400, -200);
					Main.setCarAngle(this, 78);
					
					if (this == Main.cars[0]) {
						Main.playSound(Main.tuneJump);
					}
				 }
			}
			break;
			
			case 94:
			{
				 int dx = (velX > 0) ? 1 : (velX < 0) ? -1 : 0;
				 int dy = (velY > 0) ? 1 : (velY < 0) ? -1 : 0;
				 if (dx != 1 && dy != -1) { // moving down / left
	
					Main.setCarAngle(this, 343);
					Main.pushCar(this, -400, 200);
					
					if (this == Main.cars[0]) {
						Main.playSound(Main.tuneJump);
					}
				 }
			}
			break;
			
			case 95:
			{
				 int dx = (velX > 0) ? 1 : (velX < 0) ? -1 : 0;
				 int dy = (velY > 0) ? 1 : (velY < 0) ? -1 : 0;
				 if (dx != -1 && dy != -1) { // moving down / right
	
					Main.pushCar(this, 400, 200);
					Main.setCarAngle(this, 448);
					
					if (this == Main.cars[0]) {
						Main.playSound(Main.tuneJump);
					}
				 }
			}
			break;
			
			
			case 338:
				if (Main.isMoving(this)) {
					Main.tryStartHop(this, 11 + frameCounter % 3);
				}
				break;
				
			case 355:
				if (Main.isMoving(this)) {
					Main.tryStartHop(this, 16 + frameCounter % 3);
				}
				break;
		}
		
		// car to car collisions
		if (Main.carsCollide) {
			Racer other;
			for (int i = 0; i < Main.cars.length; i++) {
				if ((other = Main.cars[i]) != null && other != this) {
					int distx = this.posX - other.posX;
					int disty = this.posY - other.posY;
					if (Math.abs(distx) < 448
					 && Math.abs(disty) < 448) {
						this.velX += Main.clampSymmetric(distx + distx, Math.min(18, Math.abs(other.velX) >> 1));
						this.velY += Main.clampSymmetric(disty + disty, Math.min(18, Math.abs(other.velY) >> 1));
					}
				}
			}
		}
		
		// From here on, values are pixels. The sprite box is 28 px centred on the car and raised
		// by the hop height (hopHeight / 4).
		int pixelX = posX >> 5;
		int pixelY = posY >> 5;

		int bounce = hopHeight >> 2;

		screenLeft = (short) (pixelX - 14);
		screenTop = (short) (pixelY - 14 - bounce);
		screenRight = (short) (screenLeft + 28);
		screenBottom = (short) (screenTop + 28);
		drawPending = true;

		// Camera-relative top-left of the 28-pixel sprite box; the 30 added below moves drawing
		// down by 30 pixels.
		int drawScreenX = pixelX - (Main.camX + 14);
		int drawScreenY = pixelY - (Main.camY + 14 + bounce);

		drawScreenX += 0;
		drawScreenY += 30;

		screenLeft -= Main.camX;
		screenTop -= Main.camY;
		screenRight -= Main.camX;
		screenBottom -= Main.camY;

		// Clamps the box to the 128 by 98 view before the 30-pixel offset is applied.
		screenLeft = (short) Math.max(screenLeft, 0);
		screenTop = (short) Math.max(screenTop, 0);
		screenRight = (short) Math.min(screenRight, 128);
		screenBottom = (short) Math.min(screenBottom, 98);

		// The car is visible only if the clamped box keeps a positive size; a box ending left of
		// the camera gets screenRight <= 0 = screenLeft.
		onScreen = (screenLeft < screenRight && screenTop < screenBottom);
		drawPending = onScreen && drawPending;

		if (onScreen) {
			
			screenLeft += 0;
			screenTop += 30;
			screenRight += 0;
			screenBottom += 30;

			// The shadow drops further as the car rises, e.g. bounce 7 adds 1 + 28 / 14 = 3
			// pixels.
			int shadowY = drawScreenY + 7 + bounce;
			if (bounce > 0) shadowY += 1 + (bounce * 4) / 14;

			this.shadowX = (short) (drawScreenX + 4);
			this.shadowY = (short) (shadowY + 6);

			this.clipWidth = (short) (screenRight - screenLeft);
			this.clipHeight = (short) (screenBottom - screenTop);

			// Maps the heading to a 16-step sprite direction offset by 4 steps, wrapping with &
			// 0xF: angle 64 gives (2 - 4) & 15 = 14.
			int ang = ((angle >> 5) - 4) & 0xF;

			transform = 0;

			if (turning) {
				// other turning angles keep the previous frame position
				if (angle == 190 || angle == 282) this.drawX = (short) (drawScreenX - 308);
				if (angle == 26 || angle == 432) this.drawX = (short) (drawScreenX - 252);
			} else {
				this.drawX = (short) Main.carSpriteX(drawScreenX, ang);
				transform = Main.spriteTransform(ang);
			}

			this.drawY = (short) (drawScreenY);
		}

		frameCounter++;
	}

	/**
	 * Relies on the clip box and draw position from the latest update call.
	 */
	public final void drawSprite(Graphics g, DirectGraphics dg) {
		if (onScreen && !hidden) {
			g.setClip(screenLeft, screenTop, clipWidth, clipHeight);
			dg.drawImage(Main.carImages[spriteIndex], drawX, drawY, 0, transform);
		}
	}

	public final void drawShadow(Graphics g) {
		if (drawPending && !hidden) {
			g.drawImage(Main.shadowImage, shadowX, shadowY, 0);
		}
	}
	
	/**
	 * Resets path tracking to segment 5 with progress 0, picks a new wander offset and runs
	 * prepare.
	 */
	public final void setMode(int m) {
		this.mode = m;
		this.pathSegment = 5;
		this.pathProgress = 0;
		this.tick = 0;
		randomizeWander();
		prepare();
		if (mode == 3) {
			Main.playSound(Main.tuneFanfare);
		}
	}
	
	/**
	 * Runs one update so the screen state is set, then, for waypoint mode, aims at track point 1
	 * (three ints per point).
	 */
	public final void prepare() {
		update();
		this.angleIndex = angle >> 4;

		if (mode == 5) { // waypoint mode
			this.pace = Main.challengeTime;
			this.waypointIndex = 1;
			this.targetX = Main.trackPoints[waypointIndex * 3 + 0];
			this.targetY = Main.trackPoints[waypointIndex * 3 + 1];
			
			this.dirX = 0;
			this.dirY = 0;
			
			int dx = this.targetX - (this.posX >> 5);
			int dy = this.targetY - (this.posY >> 5);

			int dist = Main.isqrt(dx * dx + dy * dy);
			// Direction has length about 32: with dx 30 and dy 40, a dist of 50 gives dirX 960 /
			// 50 = 19 and dirY 1280 / 50 = 25.
			this.dirX = (dx * 32) / dist;
			this.dirY = (dy * 32) / dist;
			this.throttle = 0;
			this.maxThrottle = (Main.trackLength + dist) * 3 / pace;
		}
	}

	public final void decide() {
		if (mode == 1) {
			applyInput(Main.keyMask);
			updateRoute();
		}

		if (mode == 3) {
			applyInput(Main.readBits());
			updateRoute();
		}

		if (mode == 5) { // waypoint mode
			if (Main.raceStarted) {
				// After the start, throttle rises by one every 10 frame ticks up to maxThrottle,
				// and velocity is dir times throttle.
				if (Main.frameTick % 10 == 0) throttle++;
				if (throttle >= maxThrottle) throttle = maxThrottle;
			}
			
			this.velX = dirX * throttle;
			this.velY = dirY * throttle;
			
			int currentX = this.posX >> 5;
			int currentY = this.posY >> 5;
			
			// Within 15 pixels on both axes, the next waypoint is taken, wrapping to 0 at
			// trackSegments, and the direction is recomputed from the current position.
			if (Math.abs(targetX - currentX) < 15 && Math.abs(targetY - currentY) < 15) {
				waypointIndex++;
				if (waypointIndex >= Main.trackSegments) waypointIndex = 0;
				int wx = Main.trackPoints[waypointIndex * 3 + 0];
				int wy = Main.trackPoints[waypointIndex * 3 + 1];
				int dx = wx - currentX;
				int dy = wy - currentY;
				
				this.targetX = Main.trackPoints[waypointIndex * 3 + 0];
				this.targetY = Main.trackPoints[waypointIndex * 3 + 1];
				
				int dist = Main.isqrt(dx * dx + dy * dy);
				this.dirX = (dx * 32) / dist;
				this.dirY = (dy * 32) / dist;
			}
			
			// In mode 5 this call only handles finishing, tick and route sampling, because
			// applyInput's steering block skips mode 5.
			applyInput(0);
			
			// Every 5 ticks, the heading is re-derived from the velocity and scaled by 16 into
			// angle units.
			if (Main.frameTick % 5 == 0) {
				angleIndex = Main.angleOf(velX*4, velY*4);
				Main.setCarAngle(this, angleIndex*16);
			}
		}

		if (mode == 2) {
			// Looks ahead by four updates of velocity, in pixels.
			int px = (this.posX + (velX << 2)) >> 5;
			int py = (this.posY + (velY << 2)) >> 5;

			int[] seg = Main.nearestSegment(px, py, pathSegment, pathProgress);
			int progress = seg[0];
			if (progress == -1) {
				progress = pathProgress;
			} else {
				// A drop in progress means the path wrapped, so a lap is counted and trackLength
				// is added to the offset.
				if (progress < pathProgress) {
					lapCount++;
					lapOffset += Main.trackLength;
				}
				pathProgress = progress;
				pathSegment = seg[1];
			}
			raceProgress = progress + lapOffset;

			// The steering target is the path point 100 units ahead of the current progress.
			seg = Main.positionOnTrack(100 + progress, pathSegment);
			int nodeX = seg[0];
			int nodeY = seg[1];

			int dx = px - nodeX;
			int dy = py - nodeY;

			dx += wanderX;
			dy += wanderY;

			if (Main.randomIntFrom(random, 20) == 1) {
				randomizeWander();
			}

			int sx = 0;

			int angleTarget = Main.angleOf(-dx, -dy);

			// Wraps the error into about -16..16 of 32 steps, e.g. a target of 30 against a
			// heading of 2 gives 28, which becomes -4.
			int diff = angleTarget - (angle >> 4);
			if (diff > 16) diff -= 32;
			if (diff < -16) diff += 32;
			// steer more precisely the further behind the player
			int limit = 2;
			// With the player ahead (dist > 0) any error steers; within 100 behind the player, an
			// error over 1 steers; otherwise only an error over 2.
			int dist = Main.cars[0].raceProgress - raceProgress;
			if (dist > 0)
				limit = (0);
			else if (dist > -100)
				limit = (1);

			if (Math.abs(diff) > limit) {
				// Bit 1 steers +7 (left) and bit 2 steers -7 (right) in applyInput.
				if (diff > 0) sx = (1);
				if (diff < 0) sx = (2);
			}

			applyInput(sx);
		}
	}

	public final void applyInput(int state) {
		// once all laps are done, coast to a stop
		if (this.lapCount >= Main.totalLaps) {
			this.finished = true;
			this.finishFrames++;
			// For 10 frames after finishing, input is cleared; after that, bit 4 (coast) stops
			// acceleration and waypoint cars drop throttle every 10 ticks.
			if (this.finishFrames > 10) {
				// slow down
				if (mode == 5) { 
					if (Main.frameTick % 10 == 0) throttle--;
					if (throttle < 0) throttle = 0;
				}
				state = 4;
			}
			else {
				state = 0;
			}
		}
		
		if(mode != 5)
		{
			// State bits: 1 is left, 2 is right, 4 is coast.
			boolean left = (state & 1) != 0;
			boolean right = (state & 2) != 0;
			boolean coast = (state & 4) != 0;
			
			if (boostTimer == 0) {
				if (left) Main.steerCar(this, 7);
				if (right) Main.steerCar(this, -7);
				if (slowTimer > 0) {
					// The extra steer is slowTimer - 50, floored at 0, e.g. slowTimer 60 steers
					// 10.
					int skidVal = (slowTimer - 50);
					if (skidVal < 0) {
						skidVal = 0;
					}
					Main.steerCar(this, skidVal);
				}
			}
			else {
				Main.steerCar(this, -30);
			}
	
			if (boostTimer == 0)
			{
				angleIndex = (angle >> 4);
			}
			
			int vx = this.velX;
			int vy = this.velY;
	
			// The track probe looks ahead by the velocity shifted right by 6.
			int aheadX = vx >> 6;
			int aheadY = vy >> 6;
	
			int curSurface = Main.probeTrack(posX >> 5, posY >> 5, aheadX, aheadY, turning);
			
			int ang = 0;
	
			if (boostTimer > 0) {
	
				// Boost jitter adds -15..14 to vx; vy steps three times faster through the same
				// range.
				vx += -15 + (tick % 30);
				vy += -15 + ((tick * 3) % 30);		
			}
	
			if (stuckTimer > 0) {
				stuckTimer--;
			}
			else {
				if (coast != true) // moving forward
				{	
					if (boostTimer == 0)
					{
						// Halves the 32-step heading into 16 directions; four rotTable entries per
						// direction give its index.
						angleIndex = (angleIndex >> 1) & 0xF;
					}
			
					ang = angleIndex + angleIndex + angleIndex + angleIndex; // four table entries per direction
					ang &= ~3;
					
					int targetVx = Main.rotTable[ang] << 1;
					// The vertical target shrinks as the horizontal one grows: with targetVx 0 it
					// is scaled by 550 / 512.
					int targetVy = (Main.rotTable[ang + 1] << 1) * 550 / (512 + Math.abs(targetVx));
					// Velocity moves a fraction of the way to the target: 1/100 when the probe
					// reports a positive surface, otherwise 1/45, or 1/40 during a turn cooldown.
					if (curSurface > 0) {
						vx += (targetVx - vx) / 100;
						vy += (targetVy - vy) / 100;
					} else if (turnCooldown == 0) {
						vx += (targetVx - vx) / 45;
						vy += (targetVy - vy) / 45;
					} else {
						vx += (targetVx - vx) / 40;
						vy += (targetVy - vy) / 40;
					}
				}
			}
	
			// blocked ahead: reflect the velocity on whichever axis is free
			if (curSurface == 100)
			{
	
				// Surface 100 blocks: the code tries flipping vy, then vx, and flips both if
				// neither probe is clear; stuckTimer 8 suspends acceleration and friction.
				stuckTimer = 8;
	
				// xwise bounce
				int newSurf = Main.probeTrack(posX >> 5, posY >> 5, (vx) >> 6, -(vy) >> 6, turning);
	
				if (newSurf != 100)
				   vy = -vy;
				else
				{
					// ywise bounce
					newSurf = Main.probeTrack(posX >> 5, posY >> 5, -(vx) >> 6, (vy) >> 6, turning);
					
					if (newSurf != 100)
						vx = -vx;
					else
					{
						// inverse third bounce
						vx = -vx;
						vy = -vy;
					}
				}
			}
	
			// friction
			if (stuckTimer == 0)
			{
				// Friction keeps 100/104 each update, e.g. 520 becomes 500.
				vx = (vx * 100) / 104;
				vy = (vy * 100) / 104;
			}
			
			if (slowTimer > 0)
			{
				vx /= 2;
				vy /= 2;
				
				slowTimer--;
			}
			
			this.velX = vx;
			this.velY = vy;
		}
		// tick advances in every mode; updateRoute samples only when tick is a multiple of 4.
		tick++;
		updateRoute();
	}

	public final void randomizeWander() {
		wanderX = Main.randomIntFrom(random, 20) - 10;
		wanderY = Main.randomIntFrom(random, 20) - 10;
	}

	/**
	 * -1 from nearestSegment keeps the old progress; a decrease counts a lap and, for cars[0],
	 * updates the best lap.
	 */
	public final void updateRoute() {
		if ((tick & 3) == 0) {
			int pixelX = posX >> 5;
			int pixelY = posY >> 5;

			int[] seg = Main.nearestSegment(pixelX, pixelY, pathSegment, pathProgress);
			int curr = seg[0];
			if (curr == -1) {
				curr = pathProgress;
			} else {
				if (curr < pathProgress) {
					lapCount++;
					lapOffset += Main.trackLength;
					if (this == Main.cars[0]) { // player only
						Main.updateBestLap();
					}
				}
				pathProgress = curr;
				pathSegment = seg[1];
			}

			raceProgress = curr + lapOffset;
		}
	}
}
