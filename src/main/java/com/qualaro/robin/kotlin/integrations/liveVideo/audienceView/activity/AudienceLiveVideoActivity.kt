package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity

import androidx.appcompat.app.AppCompatActivity

/** Live video screen for shoppers. */
class AudienceLiveVideoActivity : AppCompatActivity()
