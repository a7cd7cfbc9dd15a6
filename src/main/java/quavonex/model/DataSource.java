/*
 * Presents bytes from either a ROM bank or a ByteBuffer as unsigned values from 0 to 255, read by
 * offset, so decoders can use either source through one readByte call. The padded variants return
 * a fixed pad value for offsets at or past a limit instead of reading, so a reader can run past
 * the end of short data.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public abstract class DataSource {
	public abstract int readByte(int offset);

	public static DataSource wrap(final Saga2 rom, final int bank, final int addr) {
		return new DataSource() {
			@Override
			public int readByte(int offset) {
				return rom.readUnsignedByte(bank, addr+offset);
			}
		};
	}

	public static DataSource wrap(final ByteBuffer buf) {
		return new DataSource() {
			@Override
			public int readByte(int offset) {
				return 0xff & buf.get(offset);
			}
		};
	}
	
	public static DataSource wrap(final ByteBuffer buf, final int pad) {
		return new DataSource() {
			@Override
			public int readByte(int offset) {
				if (offset<buf.limit()) return 0xff & buf.get(offset);
				return pad;
			}
		};
	}
	
	/**
	 * Unlike the variant above, the cut-off is the given limit rather than buf.limit().
	 */
	public static DataSource wrapWithLimit(final ByteBuffer buf, final int limit, final int pad) {
		return new DataSource() {
			@Override
			public int readByte(int offset) {
				if (offset<limit) return 0xff & buf.get(offset);
				return pad;
			}
		};
	}

}
