// Stand-in for the ads SDK's AdMob adapter class: only its name is used, as the key of the request's extras.
package com.google.ads.mediation.admob

class AdMobAdapter
