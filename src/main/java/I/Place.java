package I;

/** A place of the case. */
public class Place {

	/** Map position of the place's point. */
	public int x, y;
	/** 1 while the place has not yet been visited. */
	public int B;
	public String I;
	/** Picture number. */
	public int C;
	/** Cell on the 4x4 map grid. */
	final int column, row;
	private Person people[];

	Place( String name, int x, int y, int column, int row, int picture, Person people[] ) {
		I = name;
		this.x = x;
		this.y = y;
		this.column = column;
		this.row = row;
		C = picture;
		this.people = people;
		B = 1;
	}

	/** People here. */
	public final int F() {
		return people.length;
	}

	public final Person C( int n ) {
		return people[ n ];
	}
}
