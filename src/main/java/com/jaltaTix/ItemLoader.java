package com.jaltaTix;

/** Type of News_Fragment's helper field, which stays null and is never used. */
class ItemLoader {
}
