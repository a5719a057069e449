/*
 * Full-screen host for the team roster: start launches the activity, and onCreate places a
 * BMTeamRosterFragment in rosterContainer with closesActivity set to true.
 */
package com.sollezo.santossanluispotosi.ui.roster

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sollezo.santossanluispotosi.R
import com.sollezo.teams.ui.roster.BMTeamRosterFragment

class RosterActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, RosterActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_roster)
        // This runs on every onCreate, including after recreation, so any restored fragment is
        // replaced by a new instance.
        supportFragmentManager.beginTransaction().also {
            it.replace(R.id.rosterContainer, BMTeamRosterFragment.newInstance(closesActivity = true))
            it.commit()
        }
    }

}
