package com.selvinex.ptt

import android.app.Application

/** Application host class. */
class CohortApp : Application()
