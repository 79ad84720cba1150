import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnSoundPromptAndRightSoftKeyTurnsSoundOff() throws Exception {
        Phone phone = new Phone();
        assertNotNull(phone.game);
        phone.frames(1);
        assertEquals(0, phone.num("screenId"));
        phone.key(-7, 1);
        assertEquals(98, phone.num("screenId"));
        assertEquals(0, phone.num("level"));
    }
}
