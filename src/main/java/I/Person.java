package I;

/** A person of the case. */
public class Person {

	public String I;
	/** The four details shown after the labels C[43]..C[46]. */
	public String Z, C, B_3, D;
	/** Body and figure frames in the sprite sheet. */
	public int E, A;
	/** Description. */
	public String F;
}
