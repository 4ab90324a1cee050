#!/usr/bin/env python3
"""Writes the placeholder packs and sounds beside this script: blank images, silent sounds, the text."""
import os, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

# 1x1 paletted image, index 0 transparent; the palette holds the colours that selectTile replaces
BLANK = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 3, 0, 0, 0))
         + chunk(b"PLTE", bytes.fromhex("002a3c00131c")) + chunk(b"tRNS", b"\x00")
         + chunk(b"IDAT", zlib.compress(b"\x00\x00")) + chunk(b"IEND", b""))
SAMPLES = b"\x80" * 800
SILENCE = (b"RIFF" + struct.pack("<I", 36 + len(SAMPLES)) + b"WAVEfmt "
           + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(SAMPLES)) + SAMPLES)

def table(lines):
    text = "".join(lines).encode("utf-8")
    return struct.pack(">H", len(lines)) + bytes(len(s) for s in lines) + struct.pack(">I", len(text)) + text

HELP = [
    ["象棋规则", "红先黑后，轮流走子。", "将死对方的将帅为胜，", "困毙对方（无子可走）", "也算胜。",
     "帅将：九宫内直走一步。", "仕士：九宫内斜走一步。", "相象：斜走两步田字，", "象眼有子不能走，", "不能过河。",
     "马：走日字，蹩马腿", "时不能走。", "车：直线走，不限步数。", "炮：走法同车，吃子时", "要隔一个子（炮架）。",
     "兵卒：过河前只能前进，", "过河后可以左右走。", "两将不能在同一直线", "上直接相对。", "不能送将。",
     "一百二十步无吃子", "判为和棋。"],
    ["按键说明", "方向键或2468：", "移动光标。", "OK键或5：选中棋子，", "再选目标位置走子。",
     "左软键：系统设置。", "右软键：棋局菜单，", "可悔棋、认输、", "返回主菜单。"],
    ["游戏模式", "切磋研习：", "自选执红或执黑、", "电脑强弱、让子棋", "或双人对弈。",
     "段位认证：", "与电脑对弈，", "胜负计入积分。", "残局：", "破解三个残局。"],
    ["段位积分", "初始积分1400分。", "段位认证胜一局", "加20分，负一局", "减20分。",
     "积分越高，", "电脑越强。", "系统设置中可以", "复位积分。"],
    ["关于", "中国象棋", "MIDP 2.0 手机游戏", "屏幕240×320。", "祝您游戏愉快！"],
]

def pack(name, entries):
    with open(os.path.join(here, name), "wb") as f:
        for e in entries:
            f.write(struct.pack(">I", len(e)) + e)

for name, count in (("lg", 2), ("la", 8), ("sml", 68), ("mp", 14), ("ee", 19), ("pt", 31), ("cv", 19)):
    pack(name, [BLANK] * count)
STORY = [
    "第一局：双车胁士。黑将躲在士后，以为九宫固若金汤。", "红方双车一横一竖，只要封住将门，黑将便无处可逃。",
    "请执红先走，用双车将死黑将！", "split",
    "第二局：马炮争雄。红马奔到河口，炮守中路，兵已入宫。", "马后炮是最有名的杀法：马控将位，炮在后面将军。",
    "请执红先走，用马炮兵合力取胜！", "split",
    "第三局：兵临城下。三个红兵已经逼近九宫，车在后方接应。", "小兵过河当车用，步步紧逼，黑将只剩一个士。",
    "请执红先走，兵车配合破城！"]
pack("rsr", [BLANK] * 17 + [table(page) for page in HELP] + [table(STORY)])
pack("dt", [SILENCE])
for letter in "abcdefghijklmnop":
    with open(os.path.join(here, "s_%s.b" % letter), "wb") as f:
        f.write(b"\x00" + SILENCE)
