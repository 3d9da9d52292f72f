/*
 * Stand-in for the vendor library Ax2008Dll: the native methods of com.dornevel.AxDllConvert,
 * 0 for success and nonzero for failure. It reads ASCII DXF only (a DWG file fails to open) and
 * refuses authorisation (Shaker) whatever the key. Convert draws the LINE entities of the chosen
 * space on the layers that are on, through libgd; a width or height left at 0 is 640 or 480
 * pixels. SetQuietMode, SetViewMode, SetLastSavedView, SetVersion, SetInputFormat and
 * SetEncoding are accepted and have no effect.
 */
#include <jni.h>
#include <gd.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(type, name, ...) \
  JNIEXPORT type JNICALL Java_com_dornevel_AxDllConvert_##name(JNIEnv *e, jobject o, ##__VA_ARGS__)

/* A layer, named view, layout or line; a line's name is its layer's */
typedef struct { char name[256]; int color, on, paper; double x[4]; } Item;
typedef struct { Item *v; int n; } List;

static struct {
  char in[4096], out[4096], inDir[4096], outDir[4096];
  int blackAndWhite, paper, outFormat, autoTrim;
  jlong width, height;
} set;
static List layers, views, layouts, lines;
static int isOpen;

static Item *add(List *l) {
  l->v = realloc(l->v, (l->n + 1) * sizeof(Item));
  memset(&l->v[l->n], 0, sizeof(Item));
  return &l->v[l->n++];
}

static int closeInput(void) {
  List *all[] = {&layers, &views, &layouts, &lines};
  for (int i = 0; i < 4; i++) {
    free(all[i]->v);
    all[i]->v = NULL;
    all[i]->n = 0;
  }
  return isOpen = 0;
}

static void path(char *dst, const char *dir, const char *name) {
  if (name[0] != '/' && dir[0]) snprintf(dst, 8192, "%s/%s", dir, name);
  else snprintf(dst, 8192, "%s", name);
}

static jint copy(JNIEnv *e, jstring s, char *dst) {
  const char *c = (*e)->GetStringUTFChars(e, s, NULL);
  snprintf(dst, 4096, "%s", c);
  (*e)->ReleaseStringUTFChars(e, s, c);
  return 0;
}

/* Reads the group code and value pairs of an ASCII DXF file */
static int openInput(void) {
  char file[8192], code[512], v[512], type[64] = "", section[64] = "", *end;
  path(file, set.inDir, set.in);
  closeInput();
  FILE *f = fopen(file, "rb");
  if (!f) return 1;
  Item *cur = NULL;
  List *kind = NULL;
  while (fgets(code, sizeof code, f) && fgets(v, sizeof v, f)) {
    long c = strtol(code, &end, 10);
    if (end == code || end[strspn(end, " \t\r\n")]) break;
    v[strcspn(v, "\r\n")] = 0;
    if (c == 0) {
      if (!strcmp(v, "EOF")) {
        fclose(f);
        isOpen = 1;
        return 0;
      }
      snprintf(type, sizeof type, "%s", v);
      kind = !strcmp(section, "TABLES") && !strcmp(v, "LAYER") ? &layers
          : !strcmp(section, "TABLES") && !strcmp(v, "VIEW") ? &views
          : !strcmp(section, "OBJECTS") && !strcmp(v, "LAYOUT") ? &layouts
          : !strcmp(section, "ENTITIES") && !strcmp(v, "LINE") ? &lines : NULL;
      cur = kind ? add(kind) : NULL;
      if (cur) cur->on = 1;
    } else if (c == 2 && !strcmp(type, "SECTION")) {
      snprintf(section, sizeof section, "%s", v);
    } else if (!cur) {
      continue;
    } else if (c == (kind == &layouts ? 1 : kind == &lines ? 8 : 2)) {
      snprintf(cur->name, sizeof cur->name, "%s", v);
    } else if (c == 62) {
      cur->color = abs(atoi(v));
      cur->on = atoi(v) >= 0;
    } else if (c == 67) {
      cur->paper = atoi(v) == 1;
    } else if (c == 10 || c == 20 || c == 11 || c == 21) {
      cur->x[c % 10 * 2 + c / 10 - 1] = atof(v);
    }
  }
  fclose(f);
  closeInput();
  return 2;
}

static Item *layerOf(Item *line) {
  for (int i = 0; i < layers.n; i++)
    if (!strcmp(layers.v[i].name, line->name)) return &layers.v[i];
  return NULL;
}

/* A line is drawn when it is in the chosen space and its layer, if it has one, is on */
static int drawn(Item *line, Item *layer) {
  return line->paper == set.paper && (!layer || layer->on);
}

static jstring name(JNIEnv *e, List *l, jint i) {
  return i >= 0 && i < l->n ? (*e)->NewStringUTF(e, l->v[i].name) : NULL;
}

J(jint, InitDll) {
  memset(&set, 0, sizeof set);
  return 0;
}

J(jint, UninitDll) { return closeInput(); }

/* The licence check: always refused */
J(jint, Shaker, jstring key) { return 1; }

J(jint, SetInputName, jstring s) { return copy(e, s, set.in); }
J(jint, SetOutputName, jstring s) { return copy(e, s, set.out); }
J(jint, SetInputDirectory, jstring s) { return copy(e, s, set.inDir); }
J(jint, SetOutputDirectory, jstring s) { return copy(e, s, set.outDir); }
J(jint, SetQuietMode) { return 0; }
J(jint, SetBlackAndWhite) { set.blackAndWhite = 1; return 0; }
J(jint, SetLastSavedView) { return 0; }
J(jint, SetPaperSpace) { set.paper = 1; return 0; }
J(jint, SetModelSpace) { set.paper = 0; return 0; }
J(jint, SetViewMode, jint v) { return 0; }
J(jint, SetVersion, jint v) { return 0; }
J(jint, SetInputFormat, jint v) { return 0; }
J(jint, SetEncoding, jint v) { return 0; }
J(jint, SetAutoTrim, jint v) { set.autoTrim = v; return 0; }

J(jint, SetOutputFormat, jint v) {
  if (v < 9 || v > 11) return 1;
  set.outFormat = v;
  return 0;
}

J(jint, SetDrawingHeight, jlong v) { set.height = v; return 0; }
J(jint, SetDrawingWidth, jlong v) { set.width = v; return 0; }

J(jint, Convert) {
  static const int aci[8] = {0, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0};
  if (!isOpen && openInput()) return 1;
  double b[4] = {HUGE_VAL, HUGE_VAL, -HUGE_VAL, -HUGE_VAL};
  for (int i = 0; i < lines.n; i++) {
    if (!drawn(&lines.v[i], layerOf(&lines.v[i]))) continue;
    for (int k = 0; k < 4; k++) {
      b[k % 2] = fmin(b[k % 2], lines.v[i].x[k]);
      b[2 + k % 2] = fmax(b[2 + k % 2], lines.v[i].x[k]);
    }
  }
  if (b[0] > b[2]) b[0] = b[1] = b[2] = b[3] = 0;
  int width = set.width ? set.width : 640, height = set.height ? set.height : 480;
  double dx = fmax(b[2] - b[0], 1e-9), dy = fmax(b[3] - b[1], 1e-9);
  double s = fmin((width - 1) / dx, (height - 1) / dy);
  if (set.autoTrim) {
    width = lround(dx * s) + 1;
    height = lround(dy * s) + 1;
  }
  /* The drawing is centred; y grows upwards in the drawing and downwards in the image */
  double ox = (width - 1 - dx * s) / 2 - b[0] * s, oy = (height - 1 - dy * s) / 2 + b[3] * s;
  gdImagePtr im = gdImageCreateTrueColor(width, height);
  gdImageFilledRectangle(im, 0, 0, width - 1, height - 1, 0xFFFFFF);
  for (int i = 0; i < lines.n; i++) {
    Item *l = &lines.v[i], *layer = layerOf(l);
    if (!drawn(l, layer)) continue;
    int color = layer && layer->color <= 7 && !set.blackAndWhite ? aci[layer->color] : 0;
    gdImageLine(im, lround(ox + l->x[0] * s), lround(oy - l->x[1] * s), lround(ox + l->x[2] * s),
        lround(oy - l->x[3] * s), color);
  }
  char file[8192];
  path(file, set.outDir, set.out);
  FILE *f = fopen(file, "wb");
  if (f) {
    if (set.outFormat == 9) gdImageJpeg(im, f, -1);
    else if (set.outFormat == 10) gdImageGif(im, f);
    else gdImagePng(im, f);
    fclose(f);
  }
  gdImageDestroy(im);
  return !f;
}

J(jint, OpenInputFile) { return openInput(); }
J(jboolean, FileIsOpen) { return isOpen; }

J(jint, CloseInputFile) { return closeInput(); }

J(jint, GetNumberOfLayouts) { return layouts.n; }
J(jstring, GetLayoutName, jint i) { return name(e, &layouts, i); }
J(jint, GetNumberOfNamedViews) { return views.n; }
J(jstring, GetViewName, jint i) { return name(e, &views, i); }
J(jint, GetNumberOfLayers) { return layers.n; }
J(jstring, GetLayerName, jint i) { return name(e, &layers, i); }

J(jboolean, GetLayerStatus, jint i) {
  return i >= 0 && i < layers.n && layers.v[i].on;
}

J(jint, SetLayerStatus, jint i, jboolean on) {
  if (i < 0 || i >= layers.n) return 1;
  layers.v[i].on = on;
  return 0;
}
