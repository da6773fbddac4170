/*
 * Image helpers that draw a black two-line caption band across the bottom of an image, decode raw
 * RGB565 pixel bytes into an RGB image, and write images as JPEG at full quality. The private
 * converter widens each 16-bit pixel to 32-bit ARGB for the decoder. Both JPEG writers funnel into
 * the BufferedImage overload, which replaces any existing target file and deletes it again if
 * writing fails.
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
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;

public class ImageUtils {
  public static final String JPG_FORMAT_NAME = "jpg";
  public static final String GIF_FORMAT_NAME = "gif";
  private static final int DEFAULT_FONT_SIZE = 12;
  private static final String DEFAULT_FONT_NAME = "SansSerif";

  /**
   * Adds watermark at the bottom of the image.
   * @param pic the image.
   * @param text1 first
   * @param text2 second
   */
  public static void addWatermark(BufferedImage pic, String text1, String text2) {

    // Draws straight onto the given image, so the caller's pixels are changed in place.
    Graphics2D gra = pic.createGraphics();
    Font font = new Font(DEFAULT_FONT_NAME, Font.BOLD, DEFAULT_FONT_SIZE);
    gra.setFont(font);
    FontMetrics fontMetrics = gra.getFontMetrics();
    int textWidth1 = fontMetrics.stringWidth(text1);
    int textWidth2 = fontMetrics.stringWidth(text2);

    int fontHeight = fontMetrics.getAscent();

    int width = pic.getWidth();
    final int height = pic.getHeight();

    gra.setColor(Color.BLACK);
    // The band is two ascents plus 40 pixels tall; with an ascent of 12 on a 200-pixel-high image
    // it covers rows 136 to 199.
    gra.fillRect(0, height - 2 * fontHeight - 40 , width, 2 * fontHeight + 40);

    gra.setColor(Color.WHITE);
    // Each line is centered horizontally; the first baseline sits 30 pixels below the band's top
    // and the second sits one ascent above the bottom edge.
    gra.drawString(text1, (width - textWidth1) / 2, height - 2 * fontHeight - 10);
    gra.drawString(text2, (width - textWidth2) / 2, height - fontHeight);
    gra.dispose();
  }

  /**
   * Reads image from binary stream encoded as RGB565.
   *
   * @param raw raw
   * @param width the image width
   * @param height the image height
   * @return the image
   */
  public static BufferedImage readRgb565Image(byte[] raw, int width, int height) {
    int[] imagedata_rgb888 = new int[raw.length];
    int counter = 0;
    for (int data = 0; data < raw.length; data = data + 2) {
        // Each pixel takes two bytes, low byte first, and both are masked to unsigned values
        // before being combined into one 16-bit value.
        imagedata_rgb888[counter++] = convertRgb565ToArgb888((raw[data + 1] << 8) & 0xff00 | raw[data] & 0xff);
    }

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            // Pixels run row by row, so pixel (x, y) is at index x + y * width, and raw must hold
            // at least 2 * width * height bytes.
            image.setRGB(x, y, imagedata_rgb888[x + y * width]);
        }
    }
    return image;
  }

  public static void writeJpegImage(File sourceFile, File targetFile) throws IOException {
    BufferedImage sourceImg = ImageIO.read(sourceFile);
    writeJpegImage(sourceImg, targetFile);
  }

    public static void writeJpegImage(BufferedImage sourceImage, File targetFile) throws IOException {
        if (targetFile.exists())
            FileUtils.deleteQuietly(targetFile);
        try (ImageOutputStream output = new FileImageOutputStream(targetFile)) {
            JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 1 asks for the least lossy compression, and optimized Huffman tables make
            // the file smaller without losing detail.
            jpegParams.setCompressionQuality(1f);
            jpegParams.setOptimizeHuffmanTables(true);
            // Uses the first registered JPEG writer and disposes it in finally so its resources
            // are freed whether or not the write succeeds.
            ImageWriter writer = ImageIO.getImageWritersByFormatName(JPG_FORMAT_NAME).next();
            try {
                writer.setOutput(output);
                writer.write(null, new IIOImage(sourceImage, null, null), jpegParams);
            } finally {
                writer.dispose();
            }
        } catch (Exception e) {
            // Any failure, including having no JPEG writer at all, removes the partly written file
            // and is rethrown wrapped in an IOException.
            FileUtils.deleteQuietly(targetFile);
            throw new IOException(e);
        }
    }

    private static int convertRgb565ToArgb888(int color) {
        int r = (color & 0xf800) >> 11;
        int g = (color & 0x7e0) >> 5;
        int b = (color & 0x1f);
        int a = 255;
        // Each channel is shifted to the top of its 8-bit range: red 31 becomes 248 and green 63
        // becomes 252, so white 0xFFFF maps to 0xFFF8FCF8.
        r = r << 3;
        g = g << 2;
        b = b << 3;
        return a << 24 | r << 16 | g << 8 | b;
    }
}
