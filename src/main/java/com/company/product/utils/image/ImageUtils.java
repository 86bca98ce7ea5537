/*
 * Image helpers built on Java2D and ImageIO. They draw a two-line caption band at the bottom of an
 * image, turn raw two-byte RGB565 pixels into an RGB BufferedImage, and write images as JPEG files
 * at quality 1. The JPEG writer deletes any existing target first and deletes the partly written
 * file when writing fails.
 */
package com.company.product.utils.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.apache.commons.io.FileUtils;

public class ImageUtils {

    public static final String JPG_FORMAT_NAME = "jpg";
    public static final String GIF_FORMAT_NAME = "gif";
    private static final int DEFAULT_FONT_SIZE = 12;
    private static final String DEFAULT_FONT_NAME = "SansSerif";

    /**
     * Draws in place on pic: a black band 2*ascent+40 pixels high across the full width at the
     * bottom, then both texts centred in white. For example, with ascent 12 on an image 100 pixels
     * high, the band starts at y=36, text1's baseline is at 66 and text2's baseline is at 88.
     */
    public static void addWatermark(BufferedImage pic, String text1, String text2) {
        Graphics2D graphics = pic.createGraphics();
        Font font = new Font(DEFAULT_FONT_NAME, Font.BOLD, DEFAULT_FONT_SIZE);
        graphics.setFont(font);

        FontMetrics fontMetrics = graphics.getFontMetrics();

        int text1Width = fontMetrics.stringWidth(text1);
        int text2Width = fontMetrics.stringWidth(text2);
        int fontHeight = fontMetrics.getAscent();

        int width = pic.getWidth();
        int height = pic.getHeight();

        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, height - 2 * fontHeight - 40, width, 2 * fontHeight + 40);

        graphics.setColor(Color.WHITE);
        graphics.drawString(text1, (width - text1Width) / 2, height - 2 * fontHeight - 10);
        graphics.drawString(text2, (width - text2Width) / 2, height - fontHeight);
        graphics.dispose();
    }

    /**
     * Each pixel takes two bytes, low byte first, so bytes 0x1F, 0xF8 form 0xF81F. Pixels fill the
     * image row by row at index x + y*width, so rawBytes must hold at least width*height*2 bytes.
     */
    public static BufferedImage readRgb565Image(byte[] rawBytes, int width, int height) {
        int[] imageDataRgb888 = new int[rawBytes.length];
        int counter = 0;
        for (int i = 0; i < rawBytes.length; i += 2) {
            // The masks stop negative Java bytes from sign-extending into the other byte of the
            // 16-bit value.
            imageDataRgb888[counter++] = convertRgb565ToArgb888((rawBytes[i + 1] << 8 & 0x0000FF00) | (rawBytes[i] & 0x000000FF));
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, imageDataRgb888[x + y * width]);
            }
        return image;
    }

    public static void writeJpegImage(File sourceFile, File targetFile) throws IOException {
        BufferedImage sourceImg = ImageIO.read(sourceFile);
        writeJpegImage(sourceImg, targetFile);
    }

    public static void writeJpegImage(BufferedImage sourceImage, File targetFile) throws IOException {
        // FileImageOutputStream writes through a RandomAccessFile without truncating it, so
        // deleting first keeps trailing bytes of a longer old file out of the new image.
        if (targetFile.exists())
            FileUtils.deleteQuietly(targetFile);

        try (FileImageOutputStream output = new FileImageOutputStream(targetFile)) {
            // writes the file with the compression settings
            // of the JPEGImageWriteParam instance
            JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(1f);
            jpegParams.setOptimizeHuffmanTables(true);

            // next() throws NoSuchElementException when no JPEG writer is registered, and the
            // catch below turns that into an IOException.
            ImageWriter writer = ImageIO.getImageWritersByFormatName(JPG_FORMAT_NAME).next();
            writer.setOutput(output);
            writer.write(null, new IIOImage(sourceImage, null, null), jpegParams);
            writer.dispose();
        } catch (Exception e) {
            FileUtils.deleteQuietly(targetFile);
            throw new IOException(e);
        }
    }

    /**
     * Widens the 5-6-5 channels to 8 bits by shifting them left, so full-scale red 31 becomes 248,
     * not 255. Alpha is set to 255, although TYPE_INT_RGB ignores it.
     */
    private static int convertRgb565ToArgb888(int rgb565) {
        int r5 = (rgb565 & 0xF800) >> 11;
        int g6 = (rgb565 & 0x07E0) >> 5;
        int b5 = rgb565 & 0x001F;

        int a8 = 0xFF;
        int r8 = (r5 << 3);
        int g8 = (g6 << 2);
        int b8 = (b5 << 3);

        return a8 << 24 | r8 << 16 | g8 << 8 | b8;
    }
}
