// The start's host run class (not app code, not a test): Robolectric hosts AppActivity, then every
// line of standard input is one action of the script or the device (AppHost.exec).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.cocos.game")
public class StartHost {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                String value = host.exec(line);
                if (value != null) {
                    System.out.println("= " + value);
                }
            } catch (Throwable t) {
                System.out.println("! " + (t.getMessage() != null ? t.getMessage() : t.toString()));
            }
            System.out.flush();
        }
    }
}
