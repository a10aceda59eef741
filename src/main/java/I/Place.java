package I;

/** A place of the case. */
public class Place {

	/** Map position of the place's point. */
	public int x, y;
	/** 1 while the place has not yet been visited. */
	public int notVisited;
	public String name;
	/** Picture number. */
	public int picture;
	/** Cell on the 4x4 map grid. */
	final int column, row;
	/**
	 * Indexed by person(n), which takes n from 0 to peopleCount() - 1.
	 */
	private Person people[];

	Place( String name, int x, int y, int column, int row, int picture, Person people[] ) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.column = column;
		this.row = row;
		this.picture = picture;
		this.people = people;
		// Every new place starts at 1, so its intro story shows the first time it is entered.
		notVisited = 1;
	}

	/** People here. */
	public final int peopleCount() {
		return people.length;
	}

	public final Person person( int n ) {
		return people[ n ];
	}
}
