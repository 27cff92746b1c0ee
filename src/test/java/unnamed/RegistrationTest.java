/*
 * Submits registration codes to the local HTTP server from stubs/licence, which answers every code
 * with IsValid=0. The server must be listening on port 8080 before the form submits. A typed code
 * and an empty code are both refused, with the form kept in state 7. Once the server stops, a
 * submission ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import MagicCrystal2.MIDletGame;

/**
 * The registration screens against the licence server stand-in in stubs/licence.
 */
public class RegistrationTest {

    @Test
    public void everyCodeIsRefusedAndWithoutTheServerTheGameEnds() throws Exception {
        // the stand-in sits in the default package, which only reflection reaches from here
        HttpServer server = (HttpServer) Class.forName("LicenceServer").getMethod("start", int.class).invoke(null, 8080);
        GameCanvas canvas = Phone.toMainMenu(0);
        MIDletGame midlet = MIDletGame.instance;
        // Moves the canvas into state 6, which leads on to the form state 7.
        canvas.setState(17, 6);
        Phone.waitState(canvas, 7);
        Phone.waitFor("the form", () -> Phone.get(GameCanvas.class, "registerInputDialog") != null);
        TextField code = (TextField) Phone.get(GameCanvas.class, "registerCodeDialog");
        TextField input = (TextField) Phone.get(GameCanvas.class, "registerInputDialog");
        // Digits are sent as their character codes. -8 removes the last character, so "12" becomes
        // "1" and then "13".
        Phone.press(canvas, '1');
        Phone.press(canvas, '2');
        Phone.press(canvas, -8);
        Phone.press(canvas, '3');
        assertEquals("13", input.getText());
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitFor("the refusal", () -> "Register Code is invalid!".equals(code.getText()));
        Phone.waitState(canvas, 7);
        // A refusal clears the input and leaves registered at 0.
        assertEquals("", input.getText());
        assertEquals(0, Phone.loader(canvas).registered[0]);

        code.setText("");
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitFor("the refusal of an empty code", () -> "Register Code is invalid!".equals(code.getText()));
        Phone.waitState(canvas, 7);

        // stop(0) closes at once, so the next submission finds no server.
        server.stop(0);
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", () -> Phone.ended(midlet));
    }
}
