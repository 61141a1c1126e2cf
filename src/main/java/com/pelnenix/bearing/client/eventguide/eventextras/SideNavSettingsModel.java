/*
 * Builds the side-navigation menu as a list of entries, each pairing an action id with a title
 * read from string resources. reload() clears and refills the list; the constructor calls it once.
 * The entries depend on whether the user is signed in, the selected event's features, two feature
 * flags, the game state and the diagnostics flag. After changing that flag through
 * setRevealDiagnosticTool, call reload() again to see the change.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameState;

import java.util.ArrayList;

public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting> {
    private boolean revealDiagnosticTool;

    /**
     * Clearing first keeps repeated calls from duplicating entries. Signed out, the order is
     * sign-in, diagnostics, settings. Signed in, it is badge, edit profile, account settings,
     * profile photo, sign-out, diagnostics, settings, with each conditional entry added only when
     * its check passes.
     */
    public void reload() {
        this.clear();

        Event selectedEvent = Event.getSelectedEvent();
        GameState gameState = new GameState();
        
        if (!AuthenticationHelper.isAuthenticated()) {
            this.add(new SideNavSetting(R.id.action_signin, R.string.settings_menu_log_in));

            if(getRevealDiagnosticTool())
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, R.string.settings_menu_diagnostic_tools));

            if(gameState.isGameEnabled()) {
                this.add(new SideNavSetting(R.id.action_settings, R.string.settings_menu_settings));
            }

        } else {
            // The badge entry needs a selected event with lead scanning; if no event is selected
            // it is left out.
            if(selectedEvent != null && selectedEvent.featureEnabled(Event.Feature.LEAD_SCANNING))
                this.add(new SideNavSetting(R.id.action_my_badge, R.string.settings_menu_my_badge));

            this.add(new SideNavSetting(R.id.action_profile_setting, R.string.settings_menu_edit_profile));

            // The account and photo entries appear only while their flags are off, so turning a
            // flag on drops the entry at the next reload.
            if(!ApplicationSettings.isFeatureEnabled("login_update"))
                this.add(new SideNavSetting(R.id.action_account_setting, R.string.directory_side_nav_account_settings));

            if(!ApplicationSettings.isFeatureEnabled("attendee_profile"))
                this.add(new SideNavSetting(R.id.action_edit_profile_photo, R.string.settings_menu_edit_profile_photo));

            this.add(new SideNavSetting(R.id.action_signout, R.string.settings_menu_log_out));

            if(getRevealDiagnosticTool())
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, R.string.settings_menu_diagnostic_tools));

            if(gameState.isGameEnabled()) {
                this.add(new SideNavSetting(R.id.action_settings, R.string.settings_menu_settings));
            }
        }
    }

    public SideNavSettingsModel(boolean canUserRevealDiagnostics) {
        // The flag is stored before reload() so that the first build already uses it.
        revealDiagnosticTool = canUserRevealDiagnostics;
        this.reload();
    }

    protected void setRevealDiagnosticTool(boolean show){
        revealDiagnosticTool = show;
    }

    protected boolean getRevealDiagnosticTool(){
        if(!revealDiagnosticTool)
            return false;
        else
            return true;
    }

    public static class SideNavSetting {
        private int action;
        private String title;
        
        public SideNavSetting(int action, int stringId){
            this.action = action;
            // The title is resolved once, here, so a resource or locale change shows only after
            // the list is reloaded.
            this.title = ApplicationDelegate.getContext().getResources().getString(stringId);
        }
        public int getAction() { return action; }
        public String getTitle() { return title; }
    }
}
