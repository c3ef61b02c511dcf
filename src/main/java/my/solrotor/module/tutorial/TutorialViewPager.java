/*
 * Walks through the tutorial pages, one text view per string in the tutorial_pages array. The
 * button moves to the next page and, on the last one, calls done(). On a first login done() starts
 * RecommendFollows. Only a RESULT_OK from that screen ends this one with RESULT_OK. Otherwise it
 * ends at once with RESULT_OK.
 */
package my.solrotor.module.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import my.solrotor.GlobalInit;
import my.solrotor.R;
import my.solrotor.module.setting.RecommendFollows;

/**
 * The user guide. On a first login it goes on to RecommendFollows (passing "SkipFindBuddies" on)
 * and returns RESULT_OK when that chain ends; replayed from Settings it just ends.
 */
public class TutorialViewPager extends Activity {

	private static final int RECOMMEND_FOLLOWS_REQUEST = 1;

	private ViewPager tutorial_pager;
	private Button btn_tutorial_done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_view_pager);

		final String[] pages = getResources().getStringArray(R.array.tutorial_pages);
		tutorial_pager = (ViewPager) findViewById(R.id.tutorial_pager);
		tutorial_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own TextView, so a view matches only itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(TutorialViewPager.this);
				page.setText(pages[position]);
				page.setTextSize(20);
				page.setGravity(Gravity.CENTER);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		btn_tutorial_done = (Button) findViewById(R.id.btn_tutorial_done);
		btn_tutorial_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages, a press on page 0 or 1 moves one page forward, and a press on
				// page 2 calls done().
				if (tutorial_pager.getCurrentItem() < pages.length - 1) {
					tutorial_pager.setCurrentItem(tutorial_pager.getCurrentItem() + 1);
				} else {
					done();
				}
			}
		});
	}

	private void done() {
		if (((GlobalInit) getApplicationContext()).getIsFirstTimeLogin()) {
			Intent intent = new Intent(this, RecommendFollows.class);
			// Passes the extra on as received, or false when the caller set none.
			intent.putExtra("SkipFindBuddies", getIntent().getBooleanExtra("SkipFindBuddies", false));
			startActivityForResult(intent, RECOMMEND_FOLLOWS_REQUEST);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of RecommendFollows, leaves the guide open on its
		// last page.
		if (requestCode == RECOMMEND_FOLLOWS_REQUEST && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
