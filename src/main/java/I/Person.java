package I;

/** A person of the case. */
public class Person {

	/**
	 * Used as the title of the person's screens and, cut to fit, as the label of list rows.
	 */
	public String name;
	/** The four details shown after the labels strings[43]..strings[46]. */
	public String age, job, height, hair;
	/** Body and figure frames in the sprite sheet. */
	public int bodyFrame, figureFrame;
	/** Description. */
	public String description;
}
