/*
 * Defines a fixed, ordered table of icon drawable pairs, each pairing a black variant with a white
 * one, and exposes two read-only lists split from it. The private singleton is filled once in its
 * constructor and is read only during static initialization to build blackIcons and whiteIcons.
 * Both lists keep table order, so an index found in one list names the matching icon in the other.
 * The volume indices are looked up in the black list once that list exists.
 */
package app.icon;

import android.util.Pair;

import com.zenrivio.locationprofiles.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeakerIconList extends ArrayList<Pair<Integer, Integer>> {
    
    /**
     * Must stay declared above the lists: static fields initialize in textual order, and moving
     * this field lower would leave it null when collectFirst runs.
     */
    private static final SpeakerIconList instance = new SpeakerIconList();
    
    public static final List<Integer> blackIcons = Collections.unmodifiableList(instance.collectFirst());

    public static final List<Integer> whiteIcons =  Collections.unmodifiableList(instance.collectSecond());
    
    /**
     * indexOf runs against the finished black list, so with the current order these are 1 for off,
     * 3 for down and 4 for up. Dropping one of these icons from the table would make its index -1.
     */
    public static final int volumeOffIndex = blackIcons.indexOf(R.drawable.ic_volume_off_black_36dp);
    public static final int volumeDownIndex = blackIcons.indexOf(R.drawable.ic_volume_down_black_36dp);
    public static final int volumeUpIndex = blackIcons.indexOf(R.drawable.ic_volume_up_black_36dp);
    
    /**
     * Thirty pairs in display order. Inserting or reordering entries shifts the positions of later
     * icons in both lists and changes the volume indices computed from them.
     */
    private SpeakerIconList() {
        add(new Pair<>(R.drawable.ic_speaker_black_36dp, R.drawable.ic_speaker_white_36dp));
        add(new Pair<>(R.drawable.ic_volume_off_black_36dp, R.drawable.ic_volume_off_white_36dp));
        add(new Pair<>(R.drawable.ic_volume_mute_black_36dp, R.drawable.ic_volume_mute_white_36dp));
        add(new Pair<>(R.drawable.ic_volume_down_black_36dp, R.drawable.ic_volume_down_white_36dp));
        add(new Pair<>(R.drawable.ic_volume_up_black_36dp, R.drawable.ic_volume_up_white_36dp));
        add(new Pair<>(R.drawable.ic_airplanemode_active_black_36dp, R.drawable.ic_airplanemode_active_white_36dp));
        add(new Pair<>(R.drawable.ic_airplanemode_inactive_black_36dp, R.drawable.ic_airplanemode_inactive_white_36dp));
        add(new Pair<>(R.drawable.ic_call_black_36dp, R.drawable.ic_call_white_36dp));
        add(new Pair<>(R.drawable.ic_ring_volume_black_36dp, R.drawable.ic_ring_volume_white_36dp));
        add(new Pair<>(R.drawable.ic_favorite_black_36dp, R.drawable.ic_favorite_white_36dp));
        add(new Pair<>(R.drawable.ic_home_black_36dp, R.drawable.ic_home_white_36dp));
        add(new Pair<>(R.drawable.ic_weekend_black_36dp, R.drawable.ic_weekend_white_36dp));
        add(new Pair<>(R.drawable.ic_work_black_36dp, R.drawable.ic_work_white_36dp));
        add(new Pair<>(R.drawable.ic_directions_walk_black_36dp, R.drawable.ic_directions_walk_white_36dp));
        add(new Pair<>(R.drawable.ic_directions_run_black_36dp, R.drawable.ic_directions_run_white_36dp));
        add(new Pair<>(R.drawable.ic_directions_bike_black_36dp, R.drawable.ic_directions_bike_white_36dp));
        add(new Pair<>(R.drawable.ic_directions_car_black_36dp, R.drawable.ic_directions_car_white_36dp));
        add(new Pair<>(R.drawable.ic_train_black_36dp, R.drawable.ic_train_white_36dp));
        add(new Pair<>(R.drawable.ic_business_black_36dp, R.drawable.ic_business_white_36dp));
        add(new Pair<>(R.drawable.ic_store_black_36dp, R.drawable.ic_store_white_36dp));
        add(new Pair<>(R.drawable.ic_local_bar_black_36dp, R.drawable.ic_local_bar_white_36dp));
        add(new Pair<>(R.drawable.ic_local_dining_black_36dp, R.drawable.ic_local_dining_white_36dp));
        add(new Pair<>(R.drawable.ic_settings_black_36dp, R.drawable.ic_settings_white_36dp));
        add(new Pair<>(R.drawable.ic_theaters_black_36dp, R.drawable.ic_theaters_white_36dp));
        add(new Pair<>(R.drawable.ic_toys_black_36dp, R.drawable.ic_toys_white_36dp));
        add(new Pair<>(R.drawable.ic_watch_black_36dp, R.drawable.ic_watch_white_36dp));
        add(new Pair<>(R.drawable.ic_cloud_queue_black_36dp, R.drawable.ic_cloud_queue_white_36dp));
        add(new Pair<>(R.drawable.ic_local_florist_black_36dp, R.drawable.ic_local_florist_white_36dp));
        add(new Pair<>(R.drawable.ic_beach_access_black_36dp, R.drawable.ic_beach_access_white_36dp));
        add(new Pair<>(R.drawable.ic_pool_black_36dp, R.drawable.ic_pool_white_36dp));
    }
    
    /**
     * Copies each pair's first (black) id, in table order, into a list sized to the table and
     * returns it unmodifiable.
     */
    private List<Integer> collectFirst() {
        List<Integer> res = new ArrayList<>(size());
        for (Pair<Integer, Integer> pair : this) {
            res.add(pair.first);
        }
        return Collections.unmodifiableList(res);
    }

    /**
     * Same walk as collectFirst, but it takes the second (white) id, so the two lists line up
     * index for index.
     */
    private List<Integer> collectSecond() {
        List<Integer> res = new ArrayList<>(size());
        for (Pair<Integer, Integer> pair : this) {
            res.add(pair.second);
        }
        return Collections.unmodifiableList(res);
    }
    
    
}
