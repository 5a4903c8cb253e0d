/*
 * Wraps an AudioInputStream and scales every PCM sample by a float gain as bytes are read,
 * clamping to the sample range. The superclass is built over a small placeholder stream only to
 * carry the format and length, while every read, skip, mark and reset call goes to delegate. The
 * gain is either given or computed as the largest multiplier that keeps the loudest sample in
 * range, which needs the whole source read once and rewound. Only 8-bit and 16-bit samples are
 * changed; other sizes pass through unscaled.
 */
package com.t4l.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AmplifiedAudioInputStream extends AudioInputStream {
    AudioInputStream delegate;
    boolean is16bit = false;
    boolean is8bit = false;
    float multiplier;
    
    
    public AmplifiedAudioInputStream(AudioInputStream in, float multiplier) throws IOException
    {
        // The 16-byte stream only satisfies the superclass; passing the source's format sets the
        // inherited format field that init and the read methods use.
        this(new ByteArrayInputStream(new byte[16]), in.getFormat(), in.getFrameLength() * in.getFormat().getFrameSize());
        init(in);
        setMultiplier(multiplier);
    }
    
    public AmplifiedAudioInputStream(AudioInputStream in ) throws IOException
    {
        this(new ByteArrayInputStream(new byte[16]), in.getFormat(), in.getFrameLength() * in.getFormat().getFrameSize());
        init(in);
        // init must run first because computing the multiplier reads and rewinds delegate, so the
        // source must support reset.
        float f = getRecommendedMultiplier();
        setMultiplier(f);
    }
    
    private void init(AudioInputStream in) 
    {
        delegate = in;
        is16bit = format.getSampleSizeInBits() == 16;
        is8bit = format.getSampleSizeInBits() == 8;
    }
    
    public void setMultiplier(float multiplier)
    {
        this.multiplier = multiplier;
    }
    
    private AmplifiedAudioInputStream(
        InputStream in,
        AudioFormat format,
        long length) 
    {
        super(in, format, length);
    }

    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        return delegate.available();
    }

    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        delegate.close();
    }

    /**
     * @see javax.sound.sampled.AudioInputStream#getFormat()
     */
    public AudioFormat getFormat() {
        return delegate.getFormat();
    }

    /**
     * @see javax.sound.sampled.AudioInputStream#getFrameLength()
     */
    public long getFrameLength() {
        return delegate.getFrameLength();
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return delegate.markSupported();
    }

    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        return delegate.read();
    }
    
    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        
        // Samples are scaled in place in the caller's buffer after the read. At end of stream size
        // is -1, and both amplify branches then loop zero times.
        int size = delegate.read(b, off, len);
        AmplifiedAudioInputStream.amplify(b, off, size, multiplier, format);
        return size;        

    }

    public static void amplify(byte[] data, float multiplier, AudioFormat format) 
    {
        amplify(data, 0, data.length, multiplier, format);
    }
    
    public static void amplify(byte[] data, int off, int len, float multiplier, AudioFormat format) 
    {
        
        // Only 16- and 8-bit samples are handled; any other size returns with the data unchanged.
        int bitsPerPixel = format.getSampleSizeInBits();
        
        if (bitsPerPixel == 16) 
        {

            // 0x7FFF is 32767, the largest signed 16-bit value.
            int max = 0x7FFF;
            
            // A trailing odd byte is left untouched because len / 2 counts whole samples only.
            int nlengthInSamples = len / 2;

            boolean bigEndian = format.isBigEndian();
            if (bigEndian) 
            {
                for (int i = 0; i < nlengthInSamples; i++) {
                    /* First byte is MSB (high order) */
                    int MSB = data[off + 2 * i];
                    /* Second byte is LSB (low order) */
                    int LSB = data[off + 2 * i + 1];
                    // The signed high byte keeps the sign and the low byte is masked to 0..255,
                    // giving -32768..32767. The cast truncates toward zero, then clamping applies;
                    // for example 0x40 0x00 is 16384, times 2.5 is 40960, clamped to 32767 and
                    // written as 0x7F 0xFF.
                    int sample = (MSB << 8) | (0xFF & LSB);
    
                    sample = (int)(sample*multiplier);
    
                    if (sample > max)
                    {
                        sample = max;
                    }
    
                    if (sample < -max - 1)
                    {
                        sample = -max - 1;
                    }
                    data[off + 2*i] = (byte) ((sample >> 8) & 0xFF);
                    data[off + 2*i + 1] = (byte) (sample & 0xFF);
                }
            }
            else 
            {
                for (int i = 0; i < nlengthInSamples; i++) {
                    /* First byte is LSB (low order) */
                    int LSB = data[off + 2 * i];
                    /* Second byte is MSB (high order) */
                    int MSB = data[off + 2 * i + 1];
                    int sample = (MSB << 8) | (0xFF & LSB);
    
                    sample = (int)(sample*multiplier);
    
                    if (sample > max)
                    {
                        sample = max;
                    }
                    if (sample < -max - 1)
                    {
                        sample = -max - 1;
                    }
                    data[off + 2*i] = (byte) (sample & 0xFF);
                    data[off + 2*i + 1] = (byte) ((sample >> 8) & 0xFF);
                }
            }
            
        } 
        else if (bitsPerPixel == 8) 
        {
            int max = 0x7F;
            // Matches the PCM_SIGNED encoding; every other 8-bit encoding is treated as unsigned
            // with 128 as silence.
            if (format.getEncoding().toString().startsWith("PCM_SIGN")) 
            {
                for (int i = off; i < off + len; i++) 
                {
                    int sample = (int) data[i];
    
                    sample = (int)(sample*multiplier);
    
                    if (sample > max)
                    {
                        sample = max;
                    }
    
                    if (sample < -max - 1)
                    {
                        sample = -max - 1;
                    }
                    data[i] = (byte)sample;
                }
            }
            else 
            {
                for (int i = off; i < off + len; i++) 
                {
                    // Unsigned bytes are centered on zero before scaling and shifted back after;
                    // for example 0xC0 is 192, so 64, times 1.5 gives 96, stored as 224.
                    int sample = (data[i] & 0xFF) - 128;
    
                    sample = (int)(sample*multiplier);
    
                    if (sample > max)
                    {
                        sample = max;
                    }
    
                    if (sample < -max - 1)
                    {
                        sample = -max - 1;
                    }
                    data[i] = (byte)(sample + 128);
                }
            
            }
        }
    }

    /**
     * @throws java.io.IOException
     */
    public float getRecommendedMultiplier() throws java.io.IOException
    {
        // Reads the whole source into one array, then rewinds so later reads start from the
        // beginning; delegate must support reset to its start, and the byte count must fit in an
        // int.
        delegate.reset();
        int size = (int) (delegate.getFrameLength() * delegate.getFormat().getFrameSize());
        final byte[] data = new byte[size];
        delegate.read(data);
        delegate.reset();
        return getRecommendedMultiplier(data,format);
    }

    /**
     * Returns max divided by the peak absolute sample. For example, a 16-bit peak of 8191 gives
     * 32767 / 8191, about 4.0. An all-silent buffer has a peak of 0, so float division gives Infinity.
     */
    public static float getRecommendedMultiplier(byte[] data, AudioFormat format)
    {
        int initI = 0;
        // The scan finds the peak absolute sample; for 16-bit data lastI becomes the sample count,
        // so a trailing odd byte is ignored.
        int lastI = data.length;
        int localMax = 0;
        

        if (format.getSampleSizeInBits() == 16)
        {
            initI /= 2;
            lastI /= 2;
            if (format.isBigEndian()) 
            {
                for (int i = initI; i < lastI; i++) {
                    /* First byte is MSB (high order) */
                    int MSB = data[2 * i];
                    /* Second byte is LSB (low order) */
                    int LSB = data[2 * i + 1];
                    int sample = (MSB << 8) | (0xFF & LSB);
    
                    // Negating -32768 gives 32768, so a full-scale negative peak yields 32767 /
                    // 32768, just under 1.
                    if (sample < 0)
                        sample = -sample;
    
                    if (sample > localMax)
                    {
                        localMax = sample;
                    }
                }
            }
            else {
                for (int i = initI; i < lastI; i++) {
                    /* First byte is LSB (low order) */
                    int LSB = data[2 * i];
                    /* Second byte is MSB (high order) */
                    int MSB = data[2 * i + 1];
                    int sample = (MSB << 8) | (0xFF & LSB);
    
                    if (sample < 0)
                        sample = -sample;
    
                    if (sample > localMax)
                    {
                        localMax = sample;
                    }
                }
            }
        }
        else if (format.getSampleSizeInBits() == 8)
        {
            if (format.getEncoding().toString().startsWith("PCM_SIGN")) 
            {
                for (int i = initI; i < lastI; i++) 
                {
                    int sample = (int) data[i];
                    if (sample < 0)
                        sample = -sample;
    
                    if (sample > localMax)
                    {
                        localMax = sample;
                    }
                }
            }
            else
            {
                for (int i = initI; i < lastI; i++) 
                {
                    // As in amplify, unsigned 8-bit samples are centered by subtracting 128 before
                    // taking the absolute value.
                    int sample = (data[i] & 0xFF) - 128;
                    if (sample < 0)
                        sample = -sample;
    
                    if (sample > localMax)
                    {
                        localMax = sample;
                    }
                }
            }
        }
        

        // Sizes other than 8 or 16 bits leave localMax at 0 and use 127 as max.
        int max = 0x7F;
        if (format.getSampleSizeInBits() == 16)
            max = 0x7FFF;

        return ((float)max) / ((float)localMax);
    }
    
    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {

        final int k = delegate.read(b);
        amplify(b, 0, b.length, multiplier, format);
        return k;
    }

    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#reset()
     */
    public void reset() throws IOException {
        delegate.reset();
    }

    /**
     * @throws java.io.IOException
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        return delegate.skip(n);
    }

}
