// Stand-in for the device (screen and finger) driven by Robolectric: it launches the manifest's
// launcher activity, keeps the activity stack, applies steps and prints the screen; used by ./start and the tests.
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.torlanix.snorbydroid.utils.JSONParser;
import stub.server.SnorbyServer;

public class Device {

	/** An activity on the stack: its controller, the request code it was started with, and whether it is resumed. */
	private static class Entry {
		final ActivityController<? extends Activity> c;
		final int requestCode;
		boolean resumed = true;
		Entry(ActivityController<? extends Activity> c, int requestCode) { this.c = c; this.requestCode = requestCode; }
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private final Context app = RuntimeEnvironment.getApplication();
	private int toastsSeen;

	/** Starts the server stand-in and the launcher activity; returns the first screen. */
	public String launch() {
		SnorbyServer.start();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		return screen();
	}

	/** The top activity (null once the app has left). */
	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
	}

	/** Applies one step line, lets the app settle, returns what it printed and the screen. */
	public String step(String line) {
		String[] w = line.trim().split("\\s+");
		Activity a = current();
		if (a == null) throw new AssertionError("no activity shown: " + line);
		String out = "";
		switch (w[0]) {
		case "tap":
			View v = view(a, w, 2);
			if (!v.isShown()) throw new AssertionError("not shown: " + w[1]);
			if (v.isEnabled()) v.performClick();
			else out = "refused: tap " + w[1] + "\n";
			break;
		case "type":
			String[] typed = line.trim().split("\\s+", 3);
			((TextView) view(a, w, 2)).setText(typed.length > 2 ? typed[2] : "");
			break;
		case "menu":
			if (!menu(a, id(a, w, 2))) out = "refused: menu " + w[1] + "\n";
			break;
		case "row":
			ListView lv = (ListView) find(a.findViewById(android.R.id.content), ListView.class);
			int n = Integer.parseInt(arg(w, 1));
			if (lv == null || n >= lv.getAdapter().getCount()) throw new AssertionError("no row " + n);
			int p = n - lv.getFirstVisiblePosition();
			View rv = p >= 0 && p < lv.getChildCount() ? lv.getChildAt(p) : lv.getAdapter().getView(n, null, lv);
			lv.performItemClick(rv, n, lv.getAdapter().getItemId(n));
			break;
		case "select":
			((AdapterView<?>) view(a, w, 3)).setSelection(Integer.parseInt(w[2]));
			break;
		case "tab":
			ActionBar ab = a.getActionBar();
			int t = Integer.parseInt(arg(w, 1));
			if (ab == null || t >= ab.getTabCount()) throw new AssertionError("no tab " + t);
			ab.selectTab(ab.getTabAt(t));
			break;
		case "pref":
			Preference pr = a instanceof PreferenceActivity ? ((PreferenceActivity) a).findPreference(arg(w, 1)) : null;
			if (pr == null) throw new AssertionError("no preference " + w[1]);
			ReflectionHelpers.callInstanceMethod(Preference.class, pr, "performClick",
					ClassParameter.from(PreferenceScreen.class, ((PreferenceActivity) a).getPreferenceScreen()));
			break;
		case "press":
			press(line.trim().substring(5).trim());
			break;
		case "back":
			Dialog d = dialog();
			// Back calls onBackPressed directly instead of delivering a KEYCODE_BACK key event as
			// a device does, so an activity's or dialog's onKeyDown or dispatchKeyEvent handling
			// of Back is never reached.
			if (d != null) d.onBackPressed(); else a.onBackPressed();
			break;
		case "post":
			String url = arg(w, 1);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (String f : Arrays.asList(w).subList(2, w.length)) {
				String[] kv = f.split("=", 2);
				params.add(new BasicNameValuePair(kv[0], kv.length > 1 ? kv[1] : ""));
			}
			out = "post: " + new JSONParser().makeHttpRequest(url, "POST", params) + "\n";
			break;
		default:
			throw new AssertionError("unknown step: " + line);
		}
		settle();
		return out + screen();
	}

	private static String arg(String[] w, int i) {
		if (w.length <= i) throw new AssertionError("missing argument: " + String.join(" ", w));
		return w[i];
	}

	private int id(Activity a, String[] w, int args) {
		if (w.length < args) throw new AssertionError("missing argument: " + String.join(" ", w));
		int id = a.getResources().getIdentifier(w[1], "id", a.getPackageName());
		if (id == 0) throw new AssertionError("no id " + w[1]);
		return id;
	}

	private View view(Activity a, String[] w, int args) {
		View v = a.findViewById(id(a, w, args));
		if (v == null) throw new AssertionError("no view " + w[1] + " on " + a.getClass().getSimpleName());
		return v;
	}

	/** Chooses an options-menu item through the window's menu, as the action bar would; refuses hidden or disabled items. */
	private boolean menu(Activity a, int id) {
		Window win = a.getWindow();
		Object st = ReflectionHelpers.callInstanceMethod(win, "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(win, "preparePanel", ClassParameter.from(st.getClass(), st),
				ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		Menu m = ReflectionHelpers.getField(st, "menu");
		MenuItem item = m == null ? null : m.findItem(id);
		if (item == null || !item.isVisible() || !item.isEnabled()) return false;
		m.performIdentifierAction(id, 0);
		return true;
	}

	private void press(String label) {
		Dialog d = dialog();
		if (d instanceof AlertDialog)
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.isShown() && b.getText().toString().equals(label)) {
					b.performClick();
					return;
				}
			}
		throw new AssertionError("no dialog button " + label);
	}

	/** The dialog shown over the top activity, if any. */
	private Dialog dialog() {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == current()) found = d;
		}
		return found;
	}

	/** Lets the app run until quiet: main looper idle, no AsyncTask running or queued, no activity to start or finish. */
	public void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Unlike a device, waiting ends after 30 seconds of wall time even if the app is still
		// busy, and the step then returns the screen as it stands.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			main.idleFor(Duration.ofMillis(20));
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
			if (moveStack() || busy || !main.isIdle()) quiet = 0; else quiet++;
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Builds and shows started activities, pops finished ones; true if anything moved. */
	private boolean moveStack() {
		boolean moved = false;
		Object instr = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		IntentForResult s;
		while ((s = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivityForResult")) != null) {
			open(s.intent, s.requestCode);
			moved = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--)
			if (i < stack.size() && stack.get(i).c.get().isFinishing()) {
				close(i);
				moved = true;
			}
		return moved;
	}

	private void open(Intent in, int requestCode) {
		ComponentName cn = in.getComponent();
		// An intent that resolves to no activity, or names a class that cannot be loaded, is
		// dropped here without any error, while Android's startActivity throws
		// ActivityNotFoundException.
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(in, 0);
			if (ri == null) return;
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return;
		}
		// Only FLAG_ACTIVITY_CLEAR_TASK is honoured. Other intent flags such as
		// FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, and manifest launch modes, all of
		// which Android applies, are ignored, so every start pushes a new instance.
		if ((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			while (!stack.isEmpty()) kill(stack.remove(stack.size() - 1));
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && below.resumed) below.c.pause();
		stack.add(new Entry(Robolectric.buildActivity(cls, in).setup(), requestCode));
		if (below != null && below.resumed) below.c.stop();
		if (below != null) below.resumed = false;
	}

	/** Pops entry i; if it was on top, the one below gets its result and is resumed. */
	private void close(int i) {
		Entry e = stack.remove(i);
		if (e.resumed) e.c.pause();
		if (i == stack.size() && i > 0) {
			Entry b = stack.get(i - 1);
			b.c.restart();
			if (e.requestCode >= 0)
				shadowOf(b.c.get()).callOnActivityResult(e.requestCode, shadowOf(e.c.get()).getResultCode(), shadowOf(e.c.get()).getResultIntent());
			b.c.resume();
			b.resumed = true;
		}
		if (e.resumed) e.c.stop();
		e.c.destroy();
	}

	private static void kill(Entry e) {
		if (e.resumed) e.c.pause().stop();
		e.c.destroy();
	}

	/** The screen text: fields, list rows, bar graph, tabs, preferences, new toasts and the shown dialog. */
	public String screen() {
		Activity a = current();
		StringBuilder sb = new StringBuilder("== Screen: " + (a == null ? "(none)" : a.getClass().getSimpleName()) + "\n");
		if (a instanceof PreferenceActivity) prefs(((PreferenceActivity) a).getPreferenceScreen(), sb);
		else if (a != null) walk(a.findViewById(android.R.id.content), sb);
		ActionBar ab = a == null ? null : a.getActionBar();
		if (ab != null && ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
			for (int i = 0; i < ab.getTabCount(); i++)
				sb.append("tab " + i + ": " + ab.getTabAt(i).getText() + (ab.getSelectedNavigationIndex() == i ? " *" : "") + "\n");
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Each toast is printed once, in the first screen printed after it was shown, while on a
		// device it stays up for its LENGTH_SHORT or LENGTH_LONG time across later actions.
		for (; toastsSeen < toasts.size(); toastsSeen++)
			sb.append("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text") + "\n");
		Dialog d = dialog();
		if (d != null) {
			CharSequence title = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : shadowOf(d).getTitle();
			CharSequence msg = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			TextView m = d.findViewById(android.R.id.message);
			if ((msg == null || msg.length() == 0) && m != null) msg = m.getText();
			sb.append("dialog: " + (title == null ? "" : title) + " | " + (msg == null ? "" : msg) + "\n");
		}
		return sb.toString();
	}

	private static void prefs(PreferenceGroup g, StringBuilder sb) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p instanceof PreferenceGroup) prefs((PreferenceGroup) p, sb);
			else sb.append("pref " + p.getKey() + ": " + p.getTitle()
					+ (p instanceof TwoStatePreference ? " = " + ((TwoStatePreference) p).isChecked() : "") + "\n");
		}
	}

	private void walk(View v, StringBuilder sb) {
		if (v == null || !v.isShown()) return;
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			// Every adapter row is printed, including rows a device would only show after
			// scrolling; each row's view is freshly made by getView.
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				List<String> texts = new ArrayList<String>();
				texts(lv.getAdapter().getView(i, null, lv), texts);
				sb.append("row " + i + ": " + String.join(" | ", texts) + "\n");
			}
		} else if (v instanceof Spinner) {
			List<String> texts = new ArrayList<String>();
			texts(((Spinner) v).getSelectedView(), texts);
			if (!texts.isEmpty()) sb.append(name(v) + ": " + String.join(" | ", texts) + "\n");
		} else if (v instanceof BarGraph) {
			List<String> bars = new ArrayList<String>();
			for (Bar b : ((BarGraph) v).getBars()) bars.add(b.getName() + "=" + b.getValueString());
			sb.append("bargraph: " + String.join(" | ", bars) + "\n");
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (name(v) != null && t.length() > 0) sb.append(name(v) + ": " + t + "\n");
		} else if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				// a pager keeps the pages beside the current one too, off screen
				Object page = g instanceof ViewPager ? ReflectionHelpers.callInstanceMethod(g, "infoForChild", ClassParameter.from(View.class, c)) : null;
				if (page == null || (int) ReflectionHelpers.getField(page, "position") == ((ViewPager) g).getCurrentItem()) walk(c, sb);
			}
		}
	}

	/** Texts of the visible TextViews under v, in layout order. */
	private static void texts(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static View find(View v, Class<?> type) {
		if (v == null || !v.isShown()) return null;
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}

	/** The resource entry name of the view's app id, or null. */
	private static String name(View v) {
		int id = v.getId();
		return id != View.NO_ID && (id >>> 24) == 0x7f ? v.getResources().getResourceEntryName(id) : null;
	}

	/** ./start: runs the steps file args[0] (if any), printing the screen after the launch and after each step. */
	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("device.steps", args[0]);
		Result r = new JUnitCore().run(Run.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The Robolectric-run body of main (a class in the sandbox, so the steps come by system property). */
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			Device d = new Device();
			System.out.println(d.launch());
			String steps = System.getProperty("device.steps");
			for (String line : steps == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(steps))) {
				if (line.isBlank() || line.trim().startsWith("#")) continue;
				System.out.println("> " + line.trim());
				try {
					System.out.println(d.step(line));
				} catch (AssertionError e) {
					System.out.println("error: " + e.getMessage() + "\n");
				}
			}
		}
	}
}
