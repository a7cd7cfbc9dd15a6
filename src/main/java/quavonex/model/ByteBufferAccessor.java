/*
 * Maps an object to the byte buffer whose bytes the property interfaces read and write.
 */
package quavonex.model;

import java.nio.ByteBuffer;

interface ByteBufferAccessor <Obj>
{
	public ByteBuffer getBuffer( Obj obj );
}
