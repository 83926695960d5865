package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.locationprofiles.activities.MainActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.service.ProfileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ProfileService> service = Robolectric.buildService(ProfileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProfileService.class), service.get().onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println(activity);
    }
}
