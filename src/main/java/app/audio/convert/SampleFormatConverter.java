/*
 * Converts PCM audio in several input encodings into two-byte samples, as a Media3 audio
 * processor. onConfigure accepts eight encoding values and rejects all others; it asks for output
 * encoding 2 for every accepted input except 2 itself. queueInput then switches twice on the same
 * encoding: the first pass sizes the output and the second copies, drops or reorders bytes into
 * the buffer from replaceOutputBuffer. Both switches must list the same cases, and the input must
 * hold whole samples, because the loops read ahead of i.
 */
package app.audio.convert;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import androidx.media3.common.util.Util;

public final class SampleFormatConverter extends androidx.media3.common.audio.BaseAudioProcessor {

    @Override
    public void queueInput(ByteBuffer input) {
        // The loops read with absolute get(i), so the input position only moves at the end, when
        // all of it is consumed at once.
        int position = input.position();
        int limit = input.limit();
        int size = limit - position;

        // Every input sample is written out as two bytes.
        switch (inputAudioFormat.encoding)  {
            // One byte per sample becomes two, so 5 input bytes give 10 output bytes.
            case 3:
                size *= 2;
                break;
            case 268435456:
                break;
            case 21:
            case 1342177280:
                // Dividing first drops a trailing partial sample: 9 bytes give 6, and 10 bytes
                // also give 6.
                size = (size / 3) * Short.BYTES;
                break;
            case 4:
            case 22:
            case 1610612736:
                // Four-byte samples are halved, so 8 input bytes give 4 output bytes.
                size /= 2;
                break;
            default:
                throw new IllegalStateException();
        }

        // BaseAudioProcessor's replaceOutputBuffer supplies the buffer that later output reads
        // return, with room for at least size bytes.
        ByteBuffer buffer = replaceOutputBuffer(size);

        switch (inputAudioFormat.encoding) {
            case 3:
                for(int i = position; i < limit; i++) {
                    buffer.put((byte)0);
                    // A zero low byte is followed by the byte shifted down by 128, so 255 becomes
                    // 127 (0x7F) and 0 becomes -128 (0x80).
                    buffer.put((byte)((input.get(i) & 0xFF) - 128));
                }
                break;
            case 268435456:
                for(int i = position; i < limit; i += 2) {
                    // Swaps the two bytes of each pair.
                    buffer.put(input.get(i + 1));
                    buffer.put(input.get(i));
                }
                break;
            case 1342177280:
                // Keeps the first two bytes of each three-byte group, in reversed order.
                for(int i = position; i < limit; i += 3) {
                    buffer.put(input.get(i + 1));
                    buffer.put(input.get(i));
                }
                break;
            case 21:
                // Keeps the middle and last bytes of each three-byte group and drops the first.
                for(int i = position; i < limit; i += 3) {
                    buffer.put(input.get(i + 1));
                    buffer.put(input.get(i + 2));
                }
                break;
            case 22:
                for(int i = position; i < limit; i += 4) {
                    // Keeps the last two bytes of each four-byte group.
                    buffer.put(input.get(i + 2));
                    buffer.put(input.get(i + 3));
                }
                break;
            case 1610612736:
                for(int i = position; i < limit; i += 4) {
                    buffer.put(input.get(i + 1));
                    buffer.put(input.get(i));
                }
                break;
            case 4:
                for(int i = position; i < limit; i += 4) {
                    // Clamping keeps the product within the short range; 0.5 gives 16383 after the
                    // truncating cast, and -1.0 gives -32767. The result is written low byte
                    // first.
                    float sample = Util.constrainValue(input.getFloat(i), -1.0f, 1.0f);
                    short converted = (short) (sample * Short.MAX_VALUE);
                    buffer.put((byte) (converted & 0xFF));
                    buffer.put((byte) ((converted >> 8) & 0xFF));
                }
                break;
            default:
                throw new IllegalStateException();
        }

        ((Buffer) input).position(input.limit());
        ((Buffer) buffer).flip();
    }

    @Override
    public androidx.media3.common.audio.AudioProcessor.AudioFormat onConfigure(androidx.media3.common.audio.AudioProcessor.AudioFormat format) throws androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException {
        int encoding =  format.encoding;
        if(
                encoding != 3 &&
                encoding != 2 &&
                encoding != 268435456 &&
                encoding != 21 &&
                encoding != 1342177280 &&
                encoding != 22 &&
                encoding != 1610612736 &&
                encoding != 4
        ) {
            throw new androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException(format);
        }
        // Returning NOT_SET for encoding 2 leaves the processor inactive, so that input bypasses
        // queueInput.
        return encoding != 2
                ? new androidx.media3.common.audio.AudioProcessor.AudioFormat(format.sampleRate, format.channelCount, 2)
                : androidx.media3.common.audio.AudioProcessor.AudioFormat.NOT_SET;
    }
}
