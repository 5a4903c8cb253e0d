package com.t4l.image;

import com.t4l.Closet;

import java.awt.image.BufferedImage;

/**
 * Box blur helpers that work on packed ARGB int arrays borrowed from Closet and returned to it
 * before each method ends.
 */
public class FastBlur
{
   /**
    * Quickly blur an image with a box blur, horizontally and then vertically.
    * @param img Image to blur.
    * @param blurImg Destination image, or null to check out a new one.
    * @param amount Amount to blur.
    * @return Blurred image.
    */
   static public BufferedImage blur(BufferedImage img, BufferedImage blurImg, int amount)
   {
	   int width=img.getWidth();
	   int height=img.getHeight();
	   int orgPixels[]=Closet.getIntArray(width*height);
	   img.getRaster().getDataElements(0,0,width,height,orgPixels);

	   int blurPixels[]=Closet.getIntArray(width*height);
	   java.util.Arrays.fill(blurPixels,0);

		// Clamping keeps the horizontal window inside one row; amount equal to width would read
		// past the row's end. The vertical pass keeps the same amount; its preload stops at the
		// last row.
		if (amount>=width)
			amount=width-1;

		// Every output divides by the full window size, 2*amount+1, even near edges where fewer
		// pixels are summed, so border pixels come out darker and more transparent. With amount=2,
		// mul is 1/5.
		float mul=1f/((float)(amount*2+1));

		for(int y=0;y<height;y++)
		{
			int atot=0;
			int rtot=0;
			int gtot=0;
			int btot=0;

			// Preload the window with pixels 0..amount-1 so the first add below, at x+amount,
			// completes the window for x=0.
			for(int x=0;x<amount;x++)
			{
				atot+=(orgPixels[x+y*width]>>24)&0xff;
				rtot+=(orgPixels[x+y*width]>>16)&0xff;
				gtot+=(orgPixels[x+y*width]>>8 )&0xff;
				btot+=(orgPixels[x+y*width]>>0 )&0xff;
			}

			for(int x=0;x<width;x++)
			{
				// Drop the pixel that just left the window on the left; with amount=2, at x=3
				// pixel 0 leaves.
				if (x>amount)
				{
					atot-=(orgPixels[x-amount-1+y*width]>>24)&0xff;
					rtot-=(orgPixels[x-amount-1+y*width]>>16)&0xff;
					gtot-=(orgPixels[x-amount-1+y*width]>>8 )&0xff;
					btot-=(orgPixels[x-amount-1+y*width]>>0 )&0xff;
				}
				if ((x+amount)<width)
				{
					atot+=(orgPixels[x+y*width+amount]>>24)&0xff;
					rtot+=(orgPixels[x+y*width+amount]>>16)&0xff;
					gtot+=(orgPixels[x+y*width+amount]>>8 )&0xff;
					btot+=(orgPixels[x+y*width+amount]>>0 )&0xff;
				}
				// Each channel sum is at most 255*(2*amount+1), so after scaling by mul it fits
				// back in 8 bits.
				blurPixels[x+y*width]=((int)(atot*mul))<<24|
									  ((int)(rtot*mul))<<16|
									  ((int)(gtot*mul))<<8 |
									  ((int)(btot*mul))<<0;
			}
		}

		// The vertical pass reads the horizontal result and writes into orgPixels, reusing the
		// source buffer as output.
		for(int x=0;x<width;x++)
		{
			int atot=0;

			int rtot=0;

			int gtot=0;

			int btot=0;

			for(int y=0;y<amount && y<height;y++)
			{
				atot+=(blurPixels[x+y*width]>>24)&0xff;
				rtot+=(blurPixels[x+y*width]>>16)&0xff;
				gtot+=(blurPixels[x+y*width]>>8 )&0xff;
				btot+=(blurPixels[x+y*width]>>0 )&0xff;
			}

			for(int y=0;y<height;y++)
			{
				if (y>amount)
				{
					atot-=(blurPixels[x+(y-amount-1)*width]>>24)&0xff;
					rtot-=(blurPixels[x+(y-amount-1)*width]>>16)&0xff;
					gtot-=(blurPixels[x+(y-amount-1)*width]>>8 )&0xff;
					btot-=(blurPixels[x+(y-amount-1)*width]>>0 )&0xff;
				}
				if ((y+amount)<height)
				{
					atot+=(blurPixels[x+(y+amount)*width]>>24)&0xff;
					rtot+=(blurPixels[x+(y+amount)*width]>>16)&0xff;
					gtot+=(blurPixels[x+(y+amount)*width]>>8 )&0xff;
					btot+=(blurPixels[x+(y+amount)*width]>>0 )&0xff;
				}
				orgPixels[x+y*width]=((int)(atot*mul))<<24 |
									 ((int)(rtot*mul))<<16 |
									 ((int)(gtot*mul))<<8  |
									 ((int)(btot*mul))<<0;
			}
		}

		// Only images created here use TYPE_INT_ARGB; a caller's blurImg must accept packed ARGB
		// ints.
		if (blurImg==null)
			blurImg=ImageUtilities.checkoutImage(width,height,BufferedImage.TYPE_INT_ARGB);
		blurImg.getRaster().setDataElements(0,0,width,height,orgPixels);
		Closet.putIntArray(orgPixels);
		Closet.putIntArray(blurPixels);
		return blurImg;
   }

   /**
    * @param amount The amount to blur.  This will be divided by four.
    */
   static public BufferedImage shadowBlur(BufferedImage img, BufferedImage blurImg, int amount)
   {
      // Integer scaling truncates: amount 7 becomes 1, and amounts below 4 become 0, which leaves
      // alpha unblurred.
      amount=(int)(0.25*amount);
      return alphaBlur(img,blurImg,amount,amount,0,0,0);
   }

   /**
    * Blur only the alpha channel of an image and fill every pixel with the
    * given color.
    * @param xamount The horizontal amount to blur.
    * @param yamount The vertical amount to blur.
    */
   static public BufferedImage alphaBlur(BufferedImage img, BufferedImage blurImg, int xamount,int yamount,int r,int g, int b)
   {
	   int width=img.getWidth();
	   int height=img.getHeight();
	   int orgPixels[]=Closet.getIntArray(width*height);
	   img.getRaster().getDataElements(0,0,width,height,orgPixels);

	   int blurPixels[]=Closet.getIntArray(width*height);
	   java.util.Arrays.fill(blurPixels,0);

		if (xamount>=width)
			xamount=width-1;

		// The vertical pass gets its own divisor later because xamount and yamount may differ.
		float mul=1f/((float)(xamount*2+1));

		for(int y=0;y<height;y++)
		{
			int tot=0;

			for(int x=0;x<xamount;x++)
			{
				tot+=(orgPixels[x+y*width]>>24)&0xff;
			}

			for(int x=0;x<width;x++)
			{
				if (x>xamount)
				{
					tot-=(orgPixels[x-xamount-1+y*width]>>24)&0xff;
				}
				if ((x+xamount)<width)
				{
					tot+=(orgPixels[x+y*width+xamount]>>24)&0xff;
				}
				// Only alpha is kept here; the colour bits are zero until the vertical pass fills
				// r, g and b.
				blurPixels[x+y*width]=((int)(tot*mul))<<24;
			}
		}

		mul=1f/((float)(yamount*2+1));
		
		for(int x=0;x<width;x++)
		{
			int tot=0;

			for(int y=0;y<yamount && y<height;y++)
			{
				tot+=(blurPixels[x+y*width]>>24)&0xff;
			}

			for(int y=0;y<height;y++)
			{
				if (y>yamount)
				{
					tot-=(blurPixels[x+(y-yamount-1)*width]>>24)&0xff;
				}
				if ((y+yamount)<height)
				{
					tot+=(blurPixels[x+(y+yamount)*width]>>24)&0xff;
				}
				// r, g and b are shifted in unmasked, so values outside 0..255 spill into the
				// neighbouring channels.
				orgPixels[x+y*width]=((int)(tot*mul))<<24 |
									 r << 16 | g << 8 | b << 0;
			}
		}

		if (blurImg==null)
			blurImg=ImageUtilities.checkoutImage(width,height,BufferedImage.TYPE_INT_ARGB,true);
		blurImg.getRaster().setDataElements(0,0,width,height,orgPixels);
		Closet.putIntArray(orgPixels);
		Closet.putIntArray(blurPixels);
		return blurImg;
   }

}
