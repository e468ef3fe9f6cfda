package com.cyranex.forouhar.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the app as Android does, from the manifest's MAIN/LAUNCHER intent, under
 * Robolectric, and prints what the screen shows. The system property "actions" holds what the user
 * does, separated by ';' (see README), and the screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final AppHost host = new AppHost();
    private Audio524209 activity;
    private String lastToast;
    private Dialog lastDialog;

    @Test
    public void start() {
        activity = host.launch();
        print("launch");
        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            action = action.trim();
            if (!action.isEmpty()) {
                perform(action.split("\\s+", 3));
                print(action);
            }
        }
    }

    private void perform(String[] a) {
        switch (a[0]) {
            case "tap":
                row(Integer.parseInt(a[1])).performClick();
                break;
            case "click":
                activity.findViewById(id(a[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(a[1]));
                break;
            case "row": {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(Integer.parseInt(a[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(a[2])) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            }
            case "seek": {
                SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
                bar.setProgress(Integer.parseInt(a[1]));
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
                break;
            }
            case "dialog": {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof AlertDialog) {
                    ((AlertDialog) d).getButton("ok".equals(a[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                } else if (d != null) {
                    d.cancel();
                }
                break;
            }
            case "wait":
                host.advance(Long.parseLong(a[1]));
                break;
            case "rotate":
                activity = host.recreate();
                break;
            case "restart":
                host.controller.pause().stop().destroy();
                host.pump();
                activity = host.launch();
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + a[0]);
        }
        host.pump();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder.itemView;
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void print(String action) {
        StringBuilder sb = new StringBuilder("\n> ").append(action).append('\n');
        sb.append("[").append(activity.getTitle()).append("]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            boolean current = playlist != null && playlist.getCurrentIndex() == i;
            sb.append(current ? " > " : "   ").append(i).append("  ").append(holder != null ? texts(holder.itemView) : "").append('\n');
        }
        sb.append("  ").append(text(R.id.track_title)).append("   ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        sb.append("   [").append(visible(R.id.play) ? "play" : "pause").append("]  seek ").append(bar.isEnabled() ? bar.getProgress() + "/" + bar.getMax() : "off");
        sb.append("   shuffle ").append(ReflectionHelpers.callInstanceMethod(activity, "resolveShuffleMode").toString());
        sb.append("   repeat ").append(ReflectionHelpers.callInstanceMethod(activity, "resolveRepeatMode").toString()).append('\n');
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            sb.append("  toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            sb.append("  dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        lastDialog = dialog != null && dialog.isShowing() ? dialog : null;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            sb.append("  started: ").append(started.getAction());
            if (started.getStringExtra(Intent.EXTRA_TEXT) != null) {
                sb.append(" \"").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The texts of the visible TextViews under a view, joined by " | ".
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = texts(group.getChildAt(i));
                if (!s.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(s);
                }
            }
        }
        return sb.toString();
    }
}
