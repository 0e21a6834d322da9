package media.vorbis;

import androidx.media3.extractor.VorbisUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.media3.common.ParserException;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;

import androidx.media3.common.util.ParsableByteArray;

final class VorbisReader extends androidx.media3.extractor.ogg.StreamReader {
    private VorbisUtil.VorbisIdHeader identificationHeader;
    private VorbisHeaders setup;
    /**
     * Size of the last audio packet's block; with hasPreviousPacket it sets the sample count of
     * the next packet.
     */
    private int previousBlockSize;
    private boolean hasPreviousPacket;
    private VorbisUtil.CommentHeader commentHeader;

    /**
     * Appends an unsigned integer to the buffer in little endian order, growing its limit by four bytes.
     *
     * @param data The buffer to append to.
     * @param value The value to be appended.
     */
    static void appendLittleEndianInt(ParsableByteArray data, long value) {
        // Grows the array when fewer than four bytes of capacity remain past the limit; otherwise
        // only the limit advances by four.
        if (data.capacity() < data.limit() + 4) {
            data.reset(Arrays.copyOf(data.getData(), data.limit() + 4));
        } else {
            data.setLimit(data.limit() + 4);
        }
        // Writes the low 32 bits into the last four bytes, e.g. 0x01020304 becomes 04 03 02 01;
        // higher bits are dropped.
        byte[] byteArray = data.getData();
        byteArray[data.limit() - 4] = (byte) (value & 0xFF);
        byteArray[data.limit() - 3] = (byte) ((value >>> 8) & 0xFF);
        byteArray[data.limit() - 2] = (byte) ((value >>> 16) & 0xFF);
        byteArray[data.limit() - 1] = (byte) ((value >>> 24) & 0xFF);
    }

    /**
     * Bit 0 of the first byte is the header flag tested in f, so the mode index starts at bit 1. A
     * clear mode flag selects g, a set one selects h.
     */
    private static int getBlockSize(byte firstByte, VorbisHeaders headers) {
        // Determine the mode index by extracting the mode bits.
        int modeIndex = extractBits(firstByte, headers.blockSizeBits, 1);
        // Determine the block size based on the mode's block flag.
        return !headers.modes[modeIndex].blockFlag
                ? headers.identificationHeader.blockSize0
                : headers.identificationHeader.blockSize1;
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
    public static boolean isVorbisHeader(ParsableByteArray scratch) {
        // Parse failures are reported as false rather than thrown.
        try {
            return VorbisUtil.verifyVorbisHeaderCapturePattern(1, scratch, true);
        } catch (ParserException e) {
            return false;
        }
    }

    @Override
    protected void onSeekEnd(long currentGranule) {
        super.onSeekEnd(currentGranule);
        // A non-zero granule means reading resumes mid-stream, so the next packet counts samples
        // as if a block of size g came before it.
        hasPreviousPacket = currentGranule != 0;
        previousBlockSize = identificationHeader != null
                ? identificationHeader.blockSize0
                : 0;
    }

    @Override
    protected long preparePayload(ParsableByteArray oggPacket) {
        byte[] data = oggPacket.getData();
        // Packets with bit 0 set are headers and contribute no samples.
        if ((data[0] & 0x01) == 1) {
            // Packet contains a header.
            return -1;
        }

        // Determine the block size for the packet.
        int packetBlockSize = getBlockSize(oggPacket.getData()[0], androidx.media3.common.util.Assertions.checkStateNotNull(setup));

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
    protected boolean readHeaders(ParsableByteArray packet, long position, androidx.media3.extractor.ogg.StreamReader.SetupData setupData) throws ParserException {
        // Once setup is parsed, no more header packets are consumed and false is returned.
        if (setup != null) {
            androidx.media3.common.util.Assertions.checkNotNull(setupData.format);
            return false;
        }

        VorbisHeaders headers = readSetupHeaders(packet);
        this.setup = headers;
        // Null means the identification or comment header was just read; true asks for the next
        // header packet.
        if (headers == null) {
            return true;
        }

        VorbisUtil.VorbisIdHeader identificationHeader = headers.identificationHeader;
        // Initialization data holds the identification header bytes, then the setup bytes; the
        // comment header goes into metadata instead.
        ArrayList<byte[]> metadata = new ArrayList<>();
        metadata.add(identificationHeader.data);
        metadata.add(headers.setupBytes);

        Metadata decodeResult = VorbisUtil.parseVorbisComments(ImmutableList.copyOf(headers.commentHeader.comments));

        setupData.format =
                new Format.Builder()
                        .setSampleMimeType("audio/vorbis")
                        .setAverageBitrate(identificationHeader.bitrateNominal)
                        .setPeakBitrate(identificationHeader.bitrateMaximum)
                        .setChannelCount(identificationHeader.channels)
                        .setSampleRate(identificationHeader.sampleRate)
                        .setInitializationData(metadata)
                        .setMetadata(decodeResult)
                        .build();

        return true;
    }

    @Override
    protected void reset(boolean headerData) {
        super.reset(headerData);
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
    VorbisHeaders readSetupHeaders(ParsableByteArray scratch) throws ParserException {
        // Identification Header
        if (identificationHeader == null) {
            identificationHeader = VorbisUtil.readVorbisIdentificationHeader(scratch);
            return null;
        }

        // Comment Header
        if (commentHeader == null) {
            commentHeader = VorbisUtil.readVorbisCommentHeader(scratch);
            return null;
        }

        // Setup Header
        byte[] setupHeaderData = new byte[scratch.limit()];
        // The copy up to the limit stays intact whatever later happens to scratch's array.
        System.arraycopy(scratch.getData(), 0, setupHeaderData, 0, scratch.limit());

        VorbisUtil.Mode[] modes = VorbisUtil.readVorbisModes(scratch, identificationHeader.channels);
        // Width of the mode-index field that getBlockSize reads from each audio packet's first
        // byte.
        int blockSize = VorbisUtil.iLog(modes.length - 1);

        return new VorbisHeaders(
                identificationHeader, commentHeader, setupHeaderData, modes, blockSize);
    }

    /** Holds the parsed Vorbis headers. */
    static final class VorbisHeaders {

        public final VorbisUtil.VorbisIdHeader identificationHeader;
        public final byte[] setupBytes;
        public final VorbisUtil.Mode[] modes;
        public final int blockSizeBits;
        public final VorbisUtil.CommentHeader commentHeader;

        /**
         * The constructor takes commentHeader second, unlike the field order.
         */
        public VorbisHeaders(
                VorbisUtil.VorbisIdHeader identificationHeader,
                VorbisUtil.CommentHeader commentHeader,
                byte[] setupBytes,
                VorbisUtil.Mode[] modes,
                int blockSizeBits) {
            this.identificationHeader = identificationHeader;
            this.commentHeader = commentHeader;
            this.setupBytes = setupBytes;
            this.modes = modes;
            this.blockSizeBits = blockSizeBits;
        }
    }
}
