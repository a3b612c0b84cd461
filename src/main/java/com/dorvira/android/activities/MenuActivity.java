package com.dorvira.android.activities;

public class MenuActivity extends DorviRaActivity {
}
