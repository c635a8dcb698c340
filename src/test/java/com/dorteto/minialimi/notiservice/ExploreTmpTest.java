package com.dorteto.minialimi.notiservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.db.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ExploreTmpTest {
    @Test
    public void explore() throws Exception {
        MessageStore store = TestStore.fresh();
        ShadowSettings.setCanDrawOverlays(true);
        store.saveMessage("Kim", "hello", "PM 01:00", false, "com.kakao.talk", "", "", 1000, "room", 1, "", false);
        ServiceController<NotificationUI> c = Robolectric.buildService(NotificationUI.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl swm = Shadow.extract(wm);
        System.out.println("views " + swm.getViews());
        View root = swm.getViews().get(0);
        System.out.println("attached " + root.isAttachedToWindow() + " vis " + root.getVisibility() + " w " + root.getWidth());
        RecyclerView rv = root.findViewById(R.id.noti_list);
        System.out.println("rv children " + rv.getChildCount() + " items " + rv.getAdapter().getItemCount());
        System.out.println("count " + ((TextView) root.findViewById(R.id.tv_msgcount)).getText());
        com.dorteto.minialimi.event.BusEvent e = new com.dorteto.minialimi.event.BusEvent();
        NotificationItem it = new NotificationItem();
        it.setPackageName("Lee"); it.setTitle("new one"); it.setText("room2"); it.setTickerText("com.kakao.talk"); it.setSubText("PM 2"); it.setPriority(7); it.setOngoing(true);
        e.setType(1); e.setItem(it);
        com.dorteto.minialimi.bus.EventBus.getInstance().post(e);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("count " + ((TextView) root.findViewById(R.id.tv_msgcount)).getText()+ " " + root.findViewById(R.id.tv_msgcount).getVisibility());
        View title = root.findViewById(R.id.noti_title_layout);
        long t = android.os.SystemClock.uptimeMillis();
        title.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 5, 5, 0));
        title.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t+10, 1, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("list vis " + root.findViewById(R.id.noti_list_layout).getVisibility() + " rv children " + rv.getChildCount() + " w " + rv.getWidth()+ " h " + rv.getHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println(i + " pos " + rv.getChildAdapterPosition(row) + " " + ((TextView) row.findViewById(R.id.tv_text1)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_text2)).getText() + " top " + row.getTop()+" h "+row.getHeight());
        }
        c.destroy();
    }
}
