/*
 * Covers decoding raw RGB565 bytes into an image, stamping a watermark band along the bottom of an
 * image, and re-encoding a PNG file as a JPEG over an existing file.
 */
package com.company.product.utils.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

    @TempDir
    File dir;

    @Test
    void decodesRgb565LowByteFirst() {
        // Each pixel takes two bytes, low byte first. 0x1F,0xF8 gives 0xF81F, which is full red
        // and full blue (5 bits each), read back as 0xF800F8. 0xE0,0x07 gives 0x07E0, full green
        // in 6 bits, read back as 0x00FC00. 0xFFFF gives 0xF8FCF8, which shows that channels are
        // shifted up, not scaled to 0xFF.
        byte[] raw = {0x1F, (byte) 0xF8, (byte) 0xE0, 0x07, 0, 0, (byte) 0xFF, (byte) 0xFF};
        BufferedImage image = ImageUtils.readRgb565Image(raw, 2, 2);
        assertEquals(0xF800F8, image.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00FC00, image.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(0, 1) & 0xFFFFFF);
        assertEquals(0xF8FCF8, image.getRGB(1, 1) & 0xFFFFFF);
    }

    @Test
    void watermarkBandAtTheBottomAndJpegWrite() throws IOException {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 200);
        int ascent = g.getFontMetrics(new Font("SansSerif", Font.BOLD, 12)).getAscent();
        ImageUtils.addWatermark(image, "Product", "2024-01-01");

        // The band is expected to be two ascents plus 40 pixels tall, measured from the bottom,
        // with the row just above it still white.
        int bandTop = 200 - 2 * ascent - 40;
        assertEquals(0xFFFFFF, image.getRGB(0, bandTop - 1) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(0, bandTop) & 0xFFFFFF);
        assertEquals(0x000000, image.getRGB(299, 199) & 0xFFFFFF);
        boolean text = false;
        // One row in the band, three pixels above the last line's ascent, must contain at least
        // one bright pixel from the text.
        for (int x = 0; x < 300; x++) text |= (image.getRGB(x, 200 - ascent - 3) & 0xFF) > 0x80;
        assertTrue(text, "white text in the band");

        File png = new File(dir, "in.png");
        ImageIO.write(image, "png", png);
        File jpg = new File(dir, "out.jpg");
        // The target is pre-filled with two million zero bytes, so the smaller length proves the
        // file was replaced rather than partly overwritten.
        Files.write(jpg.toPath(), new byte[2_000_000]);
        ImageUtils.writeJpegImage(png, jpg);
        BufferedImage read = ImageIO.read(jpg);
        assertEquals(300, read.getWidth());
        assertTrue(jpg.length() < 2_000_000);
        // JPEG is lossy, so colours are checked with margins: the top-left stays near white and
        // the bottom-left lies inside the black band.
        assertTrue((read.getRGB(5, 5) & 0xFF) > 0xF0 && (read.getRGB(5, 195) & 0xFF) < 0x10);
    }
}
