/*
 * Four directions whose codes 0 to 3 equal their declaration order; Door relies on this when it
 * decodes a facing.
 */
package quavonex.model;

public enum Facing {
	SOUTH(0), NORTH(1), WEST(2), EAST(3);

	private int value;

	Facing(int value) {
		this.value = value;
	}

	public int asInt() {
		return value;
	}
}
