import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: random numbers, the image cache, the texts of the loading screen, the hints and
 * the pause menu, colour blending, clipped drawing, digits and the zoom that the fail and finish
 * screens run.
 */
public class GameUtil {

    private static Random rand = new Random();
    // Stage sets both caches to null to free memory; they are rebuilt on demand.
    static Hashtable imageCache;
    static int[] pixelCache;
    static int zoomWidth;
    static int zoomHeight;
    static int zoomTargetWidth;
    static int zoomTargetHeight;
    static String[] tips = new String[]{"Пригнитесь (8), и пули пройдут выше.", "Гранаты (#) пробивают заграждения.",
            "Мины взрываются, когда вы рядом.", "Подбирайте всё, что роняют враги.", "Патроны кончились? Останется пистолет."};
    static String[] hints = new String[]{"Дневник солдата хранит память о войне.", "Каждое задание начинается с записи в дневнике.",
            "Пройдите все задания и закончите войну."};
    // In the order Stage's pause menu handles them.
    static String[] pauseMenuItems = new String[]{"Вернуться в игру", "Помощь", "Настройки", "Выход"};

    /**
     * A number from 0 to n - 1.
     */
    static int random(int n) {
        return rand.nextInt(n);
    }

    /**
     * Returns null, after printing the path, when the file is missing.
     */
    static Image loadImage(String path) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                imageCache.put(path, image);
            } catch (Exception err) {
                System.out.println("no image " + path);
            }
        }
        return image;
    }

    /**
     * Mixes from colour a at level 0 to colour b at level max, channel by channel.
     */
    static int blendColor(int a, int b, int level, int max) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = a >> shift & 255;
            int to = b >> shift & 255;
            color |= from + (to - from) * level / max << shift;
        }
        return color;
    }

    /**
     * The start speed that climbs height px when gravity is taken off the speed each frame. It is a
     * multiple of gravity, so the speed comes back to exactly 0.
     */
    static int jumpSpeed(int gravity, int height) {
        int speed = 0;
        for (int climbed = 0; climbed < height; climbed += speed) {
            speed += gravity;
        }
        return speed;
    }

    /**
     * Draws the w x h part at (srcX, srcY) of the image with its top left at (x, y), mirrored when
     * flip is 1.
     */
    static void drawClip(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int flip, Image image) {
        graphics.drawRegion(image, srcX, srcY, w, h,
                flip == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 20);
    }

    /**
     * rect is x, y, w, h in the image.
     */
    static void drawFrame(Graphics graphics, short[] rect, int x, int y, int flip, Image image) {
        drawClip(graphics, rect[0], rect[1], rect[2], rect[3], x, y, flip, image);
    }

    /**
     * The digits image holds 0 to 9 side by side in w x h cells.
     */
    static void drawNumber(Graphics graphics, String text, int w, int h, int x, int y, Image digits) {
        for (int i = 0; i < text.length(); i++) {
            drawClip(graphics, (text.charAt(i) - '0') * w, 0, w, h, x + i * w, y, 0, digits);
        }
    }

    /**
     * Pads the value with zeros to at least minLength digits.
     */
    static void drawDigits(Graphics graphics, Image digits, int x, int y, int w, int h, int value, int minLength) {
        String text = "" + value;
        while (text.length() < minLength) {
            text = "0" + text;
        }
        drawNumber(graphics, text, w, h, x, y, digits);
    }

    /**
     * Keeps the image's pixels for scaledPixels. The zoom starts at startW x startH and aims at the
     * image's own size.
     */
    static void setZoomImage(Image image, int startW, int startH) {
        zoomTargetWidth = image.getWidth();
        zoomTargetHeight = image.getHeight();
        pixelCache = new int[zoomTargetWidth * zoomTargetHeight];
        image.getRGB(pixelCache, 0, zoomTargetWidth, 0, 0, zoomTargetWidth, zoomTargetHeight);
        zoomWidth = startW;
        zoomHeight = startH;
    }

    /**
     * The kept pixels scaled to w x h, nearest pixel.
     */
    static int[] scaledPixels(int w, int h) {
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                pixels[row * w + col] = pixelCache[row * zoomTargetHeight / h * zoomTargetWidth + col * zoomTargetWidth / w];
            }
        }
        return pixels;
    }
}
