/*
 * Robolectric tests of MainActivity. Each test signs in a user through TestSupport, builds and
 * shows the activity, then checks the tabs, the ViewPager, tab highlighting and the activities
 * started by taps. Started activities are read from the shadow's queue, which
 * getNextStartedActivity empties one at a time.
 */
package my.solrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.solrotor.module.action.jio.JioMainActivity;
import my.solrotor.module.action.post.PostCompose;
import my.solrotor.module.buzz.BuzzMain;
import my.solrotor.module.explore.ExploreMain;
import my.solrotor.module.jio.JioMain;
import my.solrotor.module.profile.ProfileMain;
import my.solrotor.module.profile.SearchBuddy;
import my.solrotor.module.setting.SettingsMain;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void theFourTabsShowTheirPagesFollowThePagerAndTheJioButtonOpensTheWizard() throws Exception {
		TestSupport.signedInUser("Mia Main");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		TestSupport.settle(300);

		ActionBar bar = main.getActionBar();
		assertEquals(4, bar.getTabCount());
		// Titles and pages are checked in this order, the tab indexes the later tests rely on.
		String[] titles = { "Hangout", "Explore!", "Buzz", "Profile" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tv_title)).getText());
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		Class<?>[] pages = { JioMain.class, ExploreMain.class, BuzzMain.class, ProfileMain.class };
		for (int i = 0; i < 4; i++) {
			Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertEquals(pages[i], page.getClass());
		}

		// Selection must sync both ways: a tab choice moves the pager, and a page change moves the
		// tab.
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());

		View jio = main.findViewById(R.id.btn_jio);
		MainActivity.btn_jio.show();
		TestSupport.tap(jio);
		assertEquals(JioMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNotificationsChosenTabIsShownAndABuzzPushOpensBuzz() throws Exception {
		TestSupport.signedInUser("Nia Notified");
		Intent toProfile = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("NOTIFICAITON_TAB_SELECTION", "3");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toProfile).setup().visible().get();
		TestSupport.settle(700);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(3, main.getActionBar().getSelectedNavigationIndex());

		// A push asking for Buzz goes through SplashScreen. Its next started intent is fed to a
		// new MainActivity, which must open on BUZZ_FRAGMENT.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent().putExtra("DIRECT_TO_BUZZ", true)).setup().get();
		TestSupport.settle(100);
		Intent next = shadowOf(splash).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		TestSupport.settle(700);
		assertEquals(MainActivity.BUZZ_FRAGMENT, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void onlyTheSelectedTabIsHighlighted() throws Exception {
		TestSupport.signedInUser("Hal Highlight");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ActionBar bar = main.getActionBar();
		// Selects tabs 1 to 3 in turn, so tabs 1 and 2 were each highlighted and then cleared.
		for (int i = 1; i < 4; i++) {
			bar.selectTab(bar.getTabAt(i));
		}
		int highlight = main.getResources().getColor(R.color.tab_highlight);
		for (int i = 0; i < 4; i++) {
			Drawable shown = bar.getTabAt(i).getCustomView().getBackground();
			// A tab without a background counts as colour 0, the value expected for every tab but
			// 3.
			int color = shown == null ? 0 : ((ColorDrawable) shown.getCurrent()).getColor();
			assertEquals(i == 3 ? highlight : 0, color);
		}
	}

	@Test
	public void theProfilePageOpensSearchSettingsAndANewPost() throws Exception {
		TestSupport.signedInUser("Pia Profile");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		TestSupport.settle(300);
		View profile = ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
		// The name shown must be the one passed to signedInUser.
		assertEquals("Pia Profile", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());

		int[] actions = { R.id.relativel_search, R.id.tv_settings, R.id.tv_new_post };
		Class<?>[] screens = { SearchBuddy.class, SettingsMain.class, PostCompose.class };
		for (int i = 0; i < actions.length; i++) {
			// performClick returns true only when a click listener ran; each click must start its
			// screen before the next one is checked.
			assertTrue(profile.findViewById(actions[i]).performClick());
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
