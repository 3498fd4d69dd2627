package de.jallevan.app.mifid.activitys

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.fragments.TourFragment

/**
 * Shows the tour after the first login; its skip button opens MainActivity.
 */
class TourActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.tourContainer, TourFragment.newInstance(true)).commit()
        }
    }
}
