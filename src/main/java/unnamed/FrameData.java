/*
 * Reads a table of frames and optional groups from a binary stream into parallel public arrays, so
 * entry i of every frame column describes frame i and entry g of every group column describes
 * group g. The stored layout is column by column: all values of one column come before the next
 * column starts, so the order of the read loops must match the file exactly. A header flag decides
 * whether every short column is byte-swapped after reading, because readShort always reads
 * big-endian. All parsing happens in the constructor, and callers read the arrays directly once it
 * returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {

	public short[] frameX;
	public short[] frameY;
	public short[] frameW;
	public short[] frameH;
	public short[] srcX;
	public short[] srcY;
	public short[] anchorX;
	public short[] anchorY;
	public short[] delay;
	public short[] flags;
	public short[] groupX;
	public short[] groupY;
	public short[] groupW;
	public short[] groupH;
	public int[] groupSizes;
	public byte[] groupFlags;
	public short[][] groupIndices;
	public byte[][] groupValuesA;
	public byte[][] groupValuesB;
	public byte[][] groupValuesC;
	/**
	 * Held as a short so that an unsigned count byte up to 255 fits after the masking in the
	 * constructor.
	 */
	public short frameCount;
	/**
	 * Kept as a signed byte, so a stored count above 127 reads as negative and the group section
	 * is then skipped.
	 */
	public byte groupCount;

	public FrameData(DataInputStream stream) throws IOException {
		// The first three header bytes are read and discarded; only their position in the stream
		// matters.
		stream.readByte();
		stream.readByte();
		stream.readByte();
		// A zero flag byte means the stored shorts need their bytes swapped
		int swapBytes = stream.readByte() == 0 ? 1 : 0;
		// The count byte is signed, so the mask below restores the 0..255 range, e.g. a stored
		// byte of -56 becomes 200 frames.
		this.frameCount = (short) stream.readByte();
		this.groupCount = stream.readByte();
		if (this.frameCount < 0) {
			this.frameCount &= 0xFF;
		}
		this.frameX = new short[this.frameCount];
		this.frameY = new short[this.frameCount];
		this.frameW = new short[this.frameCount];
		this.frameH = new short[this.frameCount];
		this.srcX = new short[this.frameCount];
		this.srcY = new short[this.frameCount];
		this.anchorX = new short[this.frameCount];
		this.anchorY = new short[this.frameCount];
		this.delay = new short[this.frameCount];
		this.flags = new short[this.frameCount];
		// Each loop reads one column of frameCount shorts; with a 6-byte header and 4 frames,
		// frameX occupies stream bytes 6..13 and frameY bytes 14..21.
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.frameX[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.frameY[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.frameW[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.frameH[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.srcX[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.srcY[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.anchorX[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.anchorY[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.delay[idx] = stream.readShort();
		}
		for (int idx = 0; idx < this.frameCount; idx++) {
			this.flags[idx] = stream.readShort();
		}
		// Swapping is done only after every column is read, so the stream position and read order
		// are the same in both cases.
		if (swapBytes != 0) {
			for (int idx = 0; idx < this.frameCount; idx++) {
				this.frameX[idx] = MathUtil.swapBytes(this.frameX[idx]);
				this.frameY[idx] = MathUtil.swapBytes(this.frameY[idx]);
				this.frameW[idx] = MathUtil.swapBytes(this.frameW[idx]);
				this.frameH[idx] = MathUtil.swapBytes(this.frameH[idx]);
				this.srcX[idx] = MathUtil.swapBytes(this.srcX[idx]);
				this.srcY[idx] = MathUtil.swapBytes(this.srcY[idx]);
				this.anchorX[idx] = MathUtil
						.swapBytes(this.anchorX[idx]);
				this.anchorY[idx] = MathUtil
						.swapBytes(this.anchorY[idx]);
				this.delay[idx] = MathUtil.swapBytes(this.delay[idx]);
				this.flags[idx] = MathUtil.swapBytes(this.flags[idx]);
			}
		}
		// With a zero or negative group count, all group arrays stay null, so callers must check
		// groupCount before touching them.
		if (this.groupCount > 0) {
			this.groupX = new short[this.groupCount];
			this.groupY = new short[this.groupCount];
			this.groupW = new short[this.groupCount];
			this.groupH = new short[this.groupCount];
			this.groupSizes = new int[this.groupCount];
			this.groupFlags = new byte[this.groupCount];
			for (int idx = 0; idx < this.groupCount; idx++) {
				this.groupX[idx] = stream.readShort();
			}
			for (int idx = 0; idx < this.groupCount; idx++) {
				this.groupY[idx] = stream.readShort();
			}
			for (int idx = 0; idx < this.groupCount; idx++) {
				this.groupW[idx] = stream.readShort();
			}
			for (int idx = 0; idx < this.groupCount; idx++) {
				this.groupH[idx] = stream.readShort();
			}
			for (int idx = 0; idx < this.groupCount; idx++) {
				// Read unsigned, so one group can list up to 255 entries.
				this.groupSizes[idx] = stream.readUnsignedByte();
			}
			for (int idx = 0; idx < this.groupCount; idx++) {
				// Flags are single bytes, which is why they are left out of the byte swap below.
				this.groupFlags[idx] = stream.readByte();
			}
			if (swapBytes != 0) {
				for (int idx = 0; idx < this.groupCount; idx++) {
					this.groupX[idx] = MathUtil.swapBytes(this.groupX[idx]);
					this.groupY[idx] = MathUtil.swapBytes(this.groupY[idx]);
					this.groupW[idx] = MathUtil.swapBytes(this.groupW[idx]);
					this.groupH[idx] = MathUtil.swapBytes(this.groupH[idx]);
				}
			}
			this.groupIndices = new short[this.groupCount][];
			this.groupValuesA = new byte[this.groupCount][];
			this.groupValuesB = new byte[this.groupCount][];
			this.groupValuesC = new byte[this.groupCount][];
			// Groups are read one after another, each as four columns of size bytes; e.g. sizes 2
			// and 3 consume 8 bytes for the first group and then 12 for the second.
			for (int idx = 0; idx < this.groupCount; idx++) {
				int size = this.groupSizes[idx];
				this.groupIndices[idx] = new short[size];
				this.groupValuesA[idx] = new byte[size];
				this.groupValuesB[idx] = new byte[size];
				this.groupValuesC[idx] = new byte[size];
				for (int inner = 0; inner < size; inner++) {
					// Masked so a stored byte such as 0xF0 gives index 240 rather than -16.
					this.groupIndices[idx][inner] = (short) (stream.readByte() & 0xFF);
				}
				for (int inner = 0; inner < size; inner++) {
					this.groupValuesA[idx][inner] = stream.readByte();
				}
				for (int inner = 0; inner < size; inner++) {
					this.groupValuesB[idx][inner] = stream.readByte();
				}
				for (int inner = 0; inner < size; inner++) {
					this.groupValuesC[idx][inner] = stream.readByte();
				}
			}
		}
	}
}
