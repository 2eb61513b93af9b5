/**
 * Holds a fixed table of two character name strings, indexed from zero.
 */
public final class CharacterNames {
	public static final String[] names = { "Digger", "Slacker" };
}
