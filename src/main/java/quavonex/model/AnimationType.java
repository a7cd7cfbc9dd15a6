/*
 * Four animation types, each carrying an integer code, equal to its ordinal, returned by asInt.
 */
package quavonex.model;

public enum AnimationType
{
	TYPE0( 0 ),
	TYPE1( 1 ),
	TYPE2( 2 ),
	TYPE3( 3 );

	private int value;

	private AnimationType( int value )
	{
		this.value = value;
	}

	public int asInt()
	{
		return value;
	}
}
