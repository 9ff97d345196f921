package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Part of the API server stand-in: the image check of the risk service (/api/phantom on the API
 * host). A reply with error code 54001 hands the app a verify token (State.imageCheckBeforeCode);
 * CheckAccountByImageDialog then asks for a picture code with that token and sends back what the
 * user read from it. The picture's digits are drawn as seven-segment figures, which need no font.
 */
public final class RiskApi implements ApiServer.Group {
    static final int IMAGE_CHECK = 54001;
    private static final String PHANTOM = "/api/phantom";
    /** Segments a to g (top, top right, bottom right, bottom, bottom left, top left, middle) of each digit. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(PHANTOM + "/obtain_captcha", r -> {
            JsonArray pictures = new JsonArray();
            pictures.add("data:image/png;base64," + Base64.getEncoder().encodeToString(picture(state.newCaptcha(r.verifyToken()))));
            JsonObject result = new JsonObject();
            result.add("pictures", pictures);
            return Reply.result(result);
        });
        server.post(PHANTOM + "/user_verify", r -> {
            state.checkCaptcha(r.verifyToken(), r.need("verify_code"));
            return Reply.ok();
        });
    }

    /** The code as dark seven-segment digits on a light 120x48 picture, in PNG. */
    private static byte[] picture(String code) throws Exception {
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x202020));
        for (int i = 0; i < code.length(); i++) {
            int x = 12 + i * 26;
            int on = SEGMENTS[code.charAt(i) - '0'];
            int[][] bars = {{x, 6, 16, 3}, {x + 16, 6, 3, 18}, {x + 16, 24, 3, 18}, {x, 39, 16, 3},
                    {x - 3, 24, 3, 18}, {x - 3, 6, 3, 18}, {x, 22, 16, 3}};
            for (int s = 0; s < bars.length; s++) {
                if ((on & (1 << s)) != 0) {
                    g.fillRect(bars[s][0], bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
