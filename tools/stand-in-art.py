#!/usr/bin/env python3
"""Stand-in art for the app's missing images (issue 22): one solid shape per image, in colours that tell them apart.

Shapes the code only shows are XML shapes in res/drawable; the images that the article view decodes as
bitmaps (BitmapFactory.decodeResource) are small PNG files. A state pair (active / inactive, selected,
enabled) is one hue: a full rounded square for the active state, a pale circle for the other. The symbol
font is a copy of a font this machine has (DejaVu Sans), under the name the code loads.
Run from the project root:  python3 tools/stand-in-art.py
"""
import colorsys
import shutil
import struct
import zlib

RES = "src/main/res/drawable/"
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'

# each meaning gets its own colour (neighbours in the list differ most); size in dp
SHOWN = [
    ("drawer_home", 24), ("drawer_dictionary", 24), ("drawer_special", 24), ("drawer_favorites", 24),
    ("drawer_recent", 24), ("drawer_wotd", 24), ("drawer_invite", 24), ("drawer_settings", 24),
    ("drawer_help", 24), ("drawer_about", 24), ("drawer_go_premium", 24),
    ("search", 24), ("share", 24), ("article_star", 24), ("article_text", 24), ("redesign_back", 24),
    ("left", 24), ("right", 24), ("info", 24), ("audio", 24), ("more", 24), ("folder", 24), ("close", 24),
    ("home_audio_icon", 40), ("home_offline_icon", 40), ("home_premium_icon", 40), ("home_remove_ads_icon", 40),
    ("home_thesaurus_icon", 40), ("home_trial_card", 40), ("banner_go_premium", (320, 50)),
    ("buy_tick", 24), ("orange1_buy_tick", 24),
    ("ic_media", 48), ("ic_office", 48), ("ic_file_commander", 48), ("ic_qpdfs", 48), ("ic_translator", 48),
    ("ic_status_wotd", 24), ("ic_statusbar_info", 24),
    ("arrow_full_right", 24), ("arrow_full_right_black", 24), ("redesign_eula", (160, 48)),
    ("redesign_eula_dark", (160, 48)), ("redesign_recent_white", 24), ("swap_language", 24), ("random_word", 24),
    ("ttt_explanation", 48),
]
# state pairs: the meaning above names both files
PAIRS = {"left": ("left_active", "left_inactive"), "right": ("right_active", "right_inactive"),
         "article_star": ("article_star_active", "article_star_inactive"),
         "article_text": ("article_text_active", "article_text_inactive")}
PAIRS.update({d: (d + "_active", d) for d, _ in SHOWN if d.startswith("drawer_")})
# decoded as bitmaps (ArticleImageLoader.iconFor, ArticleFragment's missing image): name -> pixels
BITMAPS = [("a", 16), ("e", 16), ("i", 16), ("auk", 16), ("aus", 16), ("dict_icons_66", 16), ("missing_image", 32)]


def rgb(i, pale=False):
    # 12 hues, each twelve in a row apart; the next twelve in another tone
    s, v = [(0.3, 0.9), (0.45, 0.8), (0.2, 0.97)][i // 12 % 3] if pale else [(0.7, 0.75), (0.85, 0.5), (0.5, 0.95), (1.0, 0.9), (0.6, 0.6)][i // 12 % 5]
    r, g, b = colorsys.hsv_to_rgb(i * 5 % 12 / 12, s, v)
    return int(r * 255), int(g * 255), int(b * 255)


def hexcolor(c):
    return "#FF%02X%02X%02X" % c


def write(name, text):
    with open(RES + name, "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n' + text)


def shape(color, size, oval=False, ns=True):
    w, h = size if isinstance(size, tuple) else (size, size)
    corners = "" if oval else '\n    <corners android:radius="4dp" />'
    return ('<shape %sandroid:shape="%s">\n    <solid android:color="%s" />%s\n    <size android:width="%ddp" android:height="%ddp" />\n</shape>\n'
            % (NS + " " if ns else "", "oval" if oval else "rectangle", color, corners, w, h))


def png(name, size, c):
    row = b"\0" + bytes(c + (255,)) * size
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(RES + name + ".png", "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


for i, (meaning, size) in enumerate(SHOWN):
    if meaning in PAIRS:
        active, inactive = PAIRS[meaning]
        write(active + ".xml", shape(hexcolor(rgb(i)), size))
        write(inactive + ".xml", shape(hexcolor(rgb(i, pale=True)), size, oval=True))
    else:
        write(meaning + ".xml", shape(hexcolor(rgb(i)), size, oval=not isinstance(size, tuple)))
# the word of the day's star when it is not a favourite: the star's hue, pale, as a square
write("article_star_inactive_wotd.xml", shape(hexcolor(rgb([m for m, _ in SHOWN].index("article_star"), pale=True)), 24))
# views whose code sets a state: a recent word's star (selected = favourite), the word of the day's next day (disabled on today)
write("favorite.xml", '<selector %s>\n    <item android:state_selected="true" android:drawable="@drawable/article_star_active" />\n'
      '    <item android:drawable="@drawable/article_star_inactive" />\n</selector>\n' % NS)
write("arrow_right.xml", '<selector %s>\n    <item android:state_enabled="false" android:drawable="@drawable/right_inactive" />\n'
      '    <item android:drawable="@drawable/right_active" />\n</selector>\n' % NS)
# tap to translate's pulse (started as an AnimationDrawable): two frames of one circle
write("pulse.xml", '<animation-list %s android:oneshot="false">\n' % NS + "".join(
    '    <item android:duration="500">\n        %s\n    </item>\n' % shape(c, 72, oval=True, ns=False).rstrip().replace("\n", "\n        ")
    for c in ("#FFFFCC80", "#FFFF9800")) + "</animation-list>\n")
for j, (name, size) in enumerate(BITMAPS):
    png(name, size, rgb(len(SHOWN) + j))
shutil.copy("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", "src/main/assets/fonts/MSANDRSYM.ttf")
