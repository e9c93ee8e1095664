/*
 * Adds a navigation drawer to MPIN-locked screens. setToolbar stores the DrawerLayout and ties an
 * open/close toggle to the toolbar; setupDrawerList fills the drawer rows, marks the current one
 * and closes the stored drawer on a tap. setToolbar must have run before any row is tapped, or the
 * click handler meets a null drawerLayout.
 */
package in.garvolin.pigmycollection.base.drawer;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.garvolin.pigmycollection.CustomerListActivity;
import in.garvolin.pigmycollection.MpinLockActivity;
import in.garvolin.pigmycollection.R;

/**
 * A screen with the navigation drawer: home (0) and the customer list (1). The layout holds a
 * DrawerLayout drawer_layout with the ListView drawer_list.
 */
public class BaseDrawerActivity extends MpinLockActivity {

    /**
     * Set by setToolbar and read by the drawer list's click handler; null until setToolbar runs.
     */
    private DrawerLayout drawerLayout;

    protected void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(toggle);
        // Aligns the toggle icon with whether the drawer is open or closed right now.
        toggle.syncState();
    }

    protected void setupDrawerList(int selected) {
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Under single-choice mode this keeps the current screen's row highlighted.
        drawerList.setItemChecked(selected, true);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // Only position 1 navigates; home (0) and any other row just close the drawer. The
                // intent has no flags, so each tap on row 1 starts another CustomerListActivity.
                if (position == 1) {
                    startActivity(new Intent(BaseDrawerActivity.this, CustomerListActivity.class));
                }
            }
        });
    }
}
