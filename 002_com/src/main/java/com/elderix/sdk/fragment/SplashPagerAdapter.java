package com.elderix.sdk.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elderix.sdk.model.Ad;
import com.torrobex.sdk.I2WAdEventDelegate;

import java.util.ArrayList;

/**
 * One MultiOfferFragment per campaign; page i shows profiles[i] for placements[i]. The pages find
 * the delegate through their activity (SplashAdActivity.getMultiOfferDelegate), so it is not kept
 * here.
 */
public class SplashPagerAdapter extends FragmentPagerAdapter {
    public int currentPosition = 0;
    private ArrayList<Ad> profiles;
    private String[] placements;
    private String token;

    public SplashPagerAdapter(FragmentManager fm, I2WAdEventDelegate delegate, ArrayList<Ad> profiles, String[] placements, String token) {
        super(fm);
        this.profiles = profiles;
        this.placements = placements;
        this.token = token;
    }

    @Override
    public Fragment getItem(int position) {
        MultiOfferFragment fragment = new MultiOfferFragment();
        fragment.setAdArguments(this.profiles.get(position), this.placements[position], position, this.token);
        return fragment;
    }

    @Override
    public int getCount() {
        return this.profiles.size();
    }
}
