/*
 * Serializable player record as returned by the team players endpoint; every field is nullable,
 * and all except position, birthdate, nationality, instagramUrl and twitterUrl default to null, so
 * those five must be passed to the constructor. throws, bats and summerTeam are read-only, while
 * the other fields can be reassigned.
 */
package com.sollezo.teams.models

import java.io.Serializable

data class TeamPlayer(var id: String? = null,
                      var mlbID: String? = null,
                      var name: String? = null,
                      var shortName: String? = null,
                      var age: Int? = null,
                      var height: Double? = null,
                      var weight: Double? = null,
                      var number: Int? = null,
                      var image: String? = null,
                      var teamID: String? = null,
                      var position: String?,
                      var birthdate: String?,
                      var nationality: String?,
                      var instagramUrl: String?,
                      var twitterUrl: String?,
                      val throws: String? = null,
                      val bats: String? = null,
                      val summerTeam: String? = null): Serializable
