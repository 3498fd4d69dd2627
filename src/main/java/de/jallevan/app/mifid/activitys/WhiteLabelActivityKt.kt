package de.jallevan.app.mifid.activitys
