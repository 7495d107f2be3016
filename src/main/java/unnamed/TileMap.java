/*
 * Holds a grid of run-length coded byte rows read from a stream, plus the start offset of every
 * row, so that any row can be decoded without scanning the rows before it. The stream constructor
 * parses the header and data, the copy constructor shares the source's arrays instead of
 * duplicating them, and setPalette replaces the table only when it is given a non-null one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {

	public int columns;
	public int rowCount;
	public byte[] rowData;
	public int[] palette;
	public int entryCount;
	public int[] rowOffsets;

	public TileMap() {
	}

	public TileMap(TileMap source) {
		this.columns = source.columns;
		this.rowCount = source.rowCount;
		this.rowData = source.rowData;
		this.palette = source.palette;
		this.rowOffsets = source.rowOffsets;
	}

	public TileMap(DataInputStream stream, int size) throws IOException {
		this.read(stream, size, (int[]) null);
	}

	public final void setPalette(int[] palette) {
		if (palette != null) {
			this.palette = palette;
		}
	}

	private void read(DataInputStream stream, int size, int[] palette) throws IOException {
		int offset = 0;
		stream.skip(2L);
		// Each header field is a 16-bit little-endian value; bytes 0x20 then 0x01 give 288.
		this.columns = stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
		this.rowCount = stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
		this.entryCount = stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
		this.palette = palette;
		// The data length read below is size minus an 8-byte header and four bytes for each entry.
		int headerSize = 6
				+ (2 + this.entryCount * 4);
		this.rowOffsets = new int[this.rowCount];
		this.rowData = new byte[size - headerSize + 1];
		for (int k = 0; k < size - headerSize; k++) {
			this.rowData[k] = (byte) stream.readUnsignedByte();
		}
		int pos = 0;
		this.rowOffsets[0] = 0;
		// Walk the run-length coded rows to find where each row starts
		for (int row = 1; row < this.rowCount; row++) {
			int covered = 0;
			while (covered < this.columns) {
				// A code with its high bit set covers (code&0x7F)+1 columns using 2 bytes;
				// otherwise it covers code+1 columns followed by that many bytes, code+2 in all.
				// For example, 0x83 covers 4 columns and advances 2 bytes, while 0x03 covers 4
				// columns and advances 5.
				byte code = this.rowData[pos];
				covered += (code & 0x7F) + 1;
				if ((code & 0x80) != 0) {
					pos += 2;
					continue;
				}
				pos += code + 2;
			}
			this.rowOffsets[row] = pos;
		}
	}
}
