/*
 * Checks two image helpers against known pixel values: decoding little-endian RGB565 bytes into
 * colours, and painting a watermark on a white image, then writing it as JPEG and reading it back.
 */
package com.company.product.utils.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

    @Test
    void rgb565PixelsBecomeTheirColours() {
        // little-endian: red 0xF800, green 0x07E0, blue 0x001F, white 0xFFFF
        byte[] raw = {0x00, (byte) 0xF8, (byte) 0xE0, 0x07, 0x1F, 0x00, (byte) 0xFF, (byte) 0xFF};

        BufferedImage image = ImageUtils.readRgb565Image(raw, 2, 2);

        // Each channel is widened by a left shift, so a full 5-bit red gives 0xF8 and a full 6-bit
        // green gives 0xFC; the low bits stay zero, so white reads 0xF8FCF8.
        assertEquals(0xF80000, image.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00FC00, image.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0x0000F8, image.getRGB(0, 1) & 0xFFFFFF);
        assertEquals(0xF8FCF8, image.getRGB(1, 1) & 0xFFFFFF);
    }

    @Test
    void watermarkPaintsABlackBandAtTheBottomAndTheJpegReadsBack(@TempDir File dir) throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }

        ImageUtils.addWatermark(image, "Line one", "Line two");

        // One pixel near the bottom edge must fall in the black band and one near the top must
        // stay white; JPEG is lossy, so only the size is compared after reading back.
        assertEquals(0x000000, image.getRGB(2, 148) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(2, 2) & 0xFFFFFF);

        File jpeg = new File(dir, "out.jpg");
        ImageUtils.writeJpegImage(image, jpeg);
        BufferedImage read = ImageIO.read(jpeg);
        assertEquals(200, read.getWidth());
        assertEquals(150, read.getHeight());
    }
}
