package app.media.png;

import M0.I_2;
import M0.L_2;
import M0.p_2;
import M0.q_2;
import M0.r_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import s0.d_2;
import s0.o_2;
import s0.v_2;
import s0.y_2;

/**
 * Every call goes to one L_2 built with fixed arguments. h does nothing because this class holds
 * no state of its own to release.
 */
public final class PngExtractor implements p_2 {
    
    
	private final L_2 pngTrack = new L_2( 35152, 2, "image/png");
   
    @Override
    public void b(long position, long timeUs){
        pngTrack.b(position, timeUs);
    }
    
    @Override
    public int e(q_2 input, I_2 seekPosition) throws EOFException, InterruptedIOException, s0.a_2.a_3, d_2.a_2, o_2.a_2, s0.q_2, v_2.a_2, y_2.a_2 {
        return pngTrack.e(input, seekPosition);
    }
    
    @Override
    public boolean g(q_2 input) throws EOFException, InterruptedIOException, s0.a_2.a_3, d_2.a_2, o_2.a_2, s0.q_2, v_2.a_2, y_2.a_2{
        return pngTrack.g(input);
    }
    
    @Override
    public void h(){
        // Do nothing.
    }
    
    @Override
    public void j(r_2 output){
        pngTrack.j(output);
    }
}
