package media.vorbis;

import M0.S_2;

import com.google.common.collect.v_2;

import java.util.ArrayList;
import java.util.Arrays;

import n0.B_2;
import n0.s_2;
import n0.z_2;

import q0.A_2;

final class VorbisReader extends i_2 {
    private S_2.c_2 identificationHeader;
    private VorbisHeaders setup;
    /**
     * Size of the last audio packet's block; with hasPreviousPacket it sets the sample count of
     * the next packet.
     */
    private int previousBlockSize;
    private boolean hasPreviousPacket;
    private S_2.a_2 commentHeader;

    /**
     * Appends an unsigned integer to the buffer in little endian order, growing its limit by four bytes.
     *
     * @param data The buffer to append to.
     * @param value The value to be appended.
     */
    static void appendLittleEndianInt(A_2 data, long value) {
        // Grows the array when fewer than four bytes of capacity remain past the limit; otherwise
        // only the limit advances by four.
        if (data.b() < data.g() + 4) {
            data.T(Arrays.copyOf(data.e(), data.g() + 4));
        } else {
            data.V(data.g() + 4);
        }
        // Writes the low 32 bits into the last four bytes, e.g. 0x01020304 becomes 04 03 02 01;
        // higher bits are dropped.
        byte[] byteArray = data.e();
        byteArray[data.g() - 4] = (byte) (value & 0xFF);
        byteArray[data.g() - 3] = (byte) ((value >>> 8) & 0xFF);
        byteArray[data.g() - 2] = (byte) ((value >>> 16) & 0xFF);
        byteArray[data.g() - 1] = (byte) ((value >>> 24) & 0xFF);
    }

    /**
     * Bit 0 of the first byte is the header flag tested in f, so the mode index starts at bit 1. A
     * clear mode flag selects g, a set one selects h.
     */
    private static int getBlockSize(byte firstByte, VorbisHeaders headers) {
        // Determine the mode index by extracting the mode bits.
        int modeIndex = extractBits(firstByte, headers.blockSizeBits, 1);
        // Determine the block size based on the mode's block flag.
        return !headers.modes[modeIndex].a
                ? headers.identificationHeader.g
                : headers.identificationHeader.h;
    }

    /**
     * Extracts bits from a byte.
     *
     * @param value The byte to extract bits from.
     * @param bitCount The number of bits to extract.
     * @param offset The offset of the bits.
     * @return The extracted bits as an integer.
     */
    static int extractBits(byte value, int bitCount, int offset) {
        // Right-shift value to move the target bits to the least significant position.
        int shiftedValue = value >> offset;
        // Mask off all but the rightmost 'bitCount' bits.
        int mask = 0xFF >>> (8 - bitCount);
        // A bitCount of 0 yields 0. Example: value 0b1010, bitCount 2, offset 1 gives 0b101 & 0b11
        // = 1.
        return shiftedValue & mask;
    }

    /**
     * Checks if the given buffer holds a Vorbis header.
     *
     * @param scratch The buffer to check.
     * @return True if the buffer holds a Vorbis header, false otherwise.
     */
    public static boolean isVorbisHeader(A_2 scratch) {
        // Parse failures are reported as false rather than thrown.
        try {
            return S_2.o(1, scratch, true);
        } catch (B_2 e) {
            return false;
        }
    }

    @Override
    protected void e(long currentGranule) {
        super.e(currentGranule);
        // A non-zero granule means reading resumes mid-stream, so the next packet counts samples
        // as if a block of size g came before it.
        hasPreviousPacket = currentGranule != 0;
        previousBlockSize = identificationHeader != null
                ? identificationHeader.g
                : 0;
    }

    @Override
    protected long f(A_2 oggPacket) {
        byte[] data = oggPacket.e();
        // Packets with bit 0 set are headers and contribute no samples.
        if ((data[0] & 0x01) == 1) {
            // Packet contains a header.
            return -1;
        }

        // Determine the block size for the packet.
        int packetBlockSize = getBlockSize(oggPacket.e()[0], q0.a_2.i(setup));

        // Calculate the number of samples contributed by this packet.
        long samplesInPacket = hasPreviousPacket ? (previousBlockSize + packetBlockSize) / 4 : 0;

        // Append the sample count to the packet in little-endian order.
        appendLittleEndianInt(oggPacket, samplesInPacket);

        // Update state for next iteration.
        hasPreviousPacket = true;
        previousBlockSize = packetBlockSize;

        // Each audio packet yields a quarter of its block plus the previous one, e.g. (256 + 2048)
        // / 4 = 576; the first packet after a reset yields 0. The count also grows the packet by
        // four bytes.
        return samplesInPacket;
    }

    @Override
    protected boolean i(A_2 packet, long position, i_2.b_2 setupData) throws B_2 {
        // Once setup is parsed, no more header packets are consumed and false is returned.
        if (setup != null) {
            q0.a_2.e(setupData.a);
            return false;
        }

        VorbisHeaders headers = readSetupHeaders(packet);
        this.setup = headers;
        // Null means the identification or comment header was just read; true asks for the next
        // header packet.
        if (headers == null) {
            return true;
        }

        S_2.c_2 identificationHeader = headers.identificationHeader;
        // Initialization data holds the identification header bytes, then the setup bytes; the
        // comment header goes into metadata instead.
        ArrayList<byte[]> metadata = new ArrayList<>();
        metadata.add(identificationHeader.j);
        metadata.add(headers.setupBytes);

        z_2 decodeResult = S_2.d(v_2.I(headers.commentHeader.b));

        setupData.a =
                new s_2.b_2()
                        .s0("audio/vorbis")
                        .P(identificationHeader.e)
                        .n0(identificationHeader.d)
                        .Q(identificationHeader.b)
                        .t0(identificationHeader.c)
                        .f0(metadata)
                        .l0(decodeResult)
                        .M();

        return true;
    }

    @Override
    protected void l(boolean headerData) {
        super.l(headerData);
        // Dropping all three headers makes parsing restart at the identification header.
        if (headerData) {
            setup = null;
            identificationHeader = null;
            commentHeader = null;
        }
        // Block-size tracking always restarts, so the next audio packet yields 0 samples.
        previousBlockSize = 0;
        hasPreviousPacket = false;
    }

    /**
     * Headers must arrive as identification, comment, setup; null is returned until the setup
     * packet completes the set.
     */
    VorbisHeaders readSetupHeaders(A_2 scratch) throws B_2 {
        // Identification Header
        if (identificationHeader == null) {
            identificationHeader = S_2.l(scratch);
            return null;
        }

        // Comment Header
        if (commentHeader == null) {
            commentHeader = S_2.j(scratch);
            return null;
        }

        // Setup Header
        byte[] setupHeaderData = new byte[scratch.g()];
        // The copy up to the limit stays intact whatever later happens to scratch's array.
        System.arraycopy(scratch.e(), 0, setupHeaderData, 0, scratch.g());

        S_2.b_2[] modes = S_2.m(scratch, identificationHeader.b);
        // Width of the mode-index field that getBlockSize reads from each audio packet's first
        // byte.
        int blockSize = S_2.b(modes.length - 1);

        return new VorbisHeaders(
                identificationHeader, commentHeader, setupHeaderData, modes, blockSize);
    }

    /** Holds the parsed Vorbis headers. */
    static final class VorbisHeaders {

        public final S_2.c_2 identificationHeader;
        public final byte[] setupBytes;
        public final S_2.b_2[] modes;
        public final int blockSizeBits;
        public final S_2.a_2 commentHeader;

        /**
         * The constructor takes commentHeader second, unlike the field order.
         */
        public VorbisHeaders(
                S_2.c_2 identificationHeader,
                S_2.a_2 commentHeader,
                byte[] setupBytes,
                S_2.b_2[] modes,
                int blockSizeBits) {
            this.identificationHeader = identificationHeader;
            this.commentHeader = commentHeader;
            this.setupBytes = setupBytes;
            this.modes = modes;
            this.blockSizeBits = blockSizeBits;
        }
    }
}
