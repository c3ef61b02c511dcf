package my.solrotor;

import android.support.v4.app.FragmentActivity;

/**
 * The base of MainActivity: a support FragmentActivity, so that its pages are support Fragments,
 * under a framework theme whose action bar holds MainActivity's tabs.
 */
public class BaseActivity extends FragmentActivity {
}
