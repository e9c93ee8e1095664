package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void shortMpinIsRefusedAndCleared() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        View root = login.getWindow().getDecorView();
        Screens.type(root, R.id.login_mpin_input, "123");
        Screens.click(root, login.getString(R.string.login));
        assertEquals(login.getString(R.string.error_invalid_mpin) + "\n", Screens.alert());
        assertEquals("", Screens.input(root, R.id.login_mpin_input));
    }
}
