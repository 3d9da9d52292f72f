/*
 * Tests the converter on a small drawing file written into a fresh temporary folder for each test.
 * The tests drive it through the same calls main makes: open the drawing, list its layouts, views
 * and layers, then convert it to images that ImageIO reads back. main is run with its console
 * output captured, so the usage text and the stop at authorisation can be checked.
 */
package com.dornevel;

import static com.dornevel.AxDllConvert.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AxDllConvertTest {
  // Model space: a red line along y = 0, a blue one along y = 50 and a green diagonal on a layer
  // that is off; paper space: a red line along x = 0
  private static final String DRAWING = "0 SECTION 2 TABLES 0 TABLE 2 LAYER 0 LAYER 2 Walls 62 1"
      + " 0 LAYER 2 Doors 62 5 0 LAYER 2 Hidden 62 -3 0 TABLE 2 VIEW 0 VIEW 2 Front 0 VIEW 2 Top"
      + " 0 ENDSEC 0 SECTION 2 ENTITIES 0 LINE 8 Walls 10 0 20 0 11 100 21 0"
      + " 0 LINE 8 Doors 10 0 20 50 11 100 21 50 0 LINE 8 Hidden 10 0 20 0 11 100 21 50"
      + " 0 LINE 8 Walls 67 1 10 0 20 0 11 0 21 50 0 ENDSEC 0 SECTION 2 OBJECTS"
      + " 0 LAYOUT 1 Setup 1 Model 0 LAYOUT 1 Layout1 0 ENDSEC 0 EOF";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // Writes each pair of the drawing as a padded group code and a value, with CRLF line ends
  private String drawing() throws Exception {
    File file = new File(tmp.getRoot(), "drawing.dxf");
    // Pairs the tokens in order, so every value must be a single token. For example "62 -3"
    // becomes "  62\r\n-3\r\n"; the negative colour marks the layer Hidden as off.
    Files.writeString(file.toPath(), DRAWING.replaceAll("(\\S+) (\\S+) ?", "  $1\r\n$2\r\n"));
    return file.getPath();
  }

  // The calls main makes after authorisation, up to the listing, on a 101 by 101 image
  private AxDllConvert open() throws Exception {
    AxDllConvert axdll = new AxDllConvert();
    axdll.InitDll();
    axdll.SetDrawingWidth(101);
    axdll.SetDrawingHeight(101);
    axdll.SetInputName(drawing());
    axdll.SetOutputName(tmp.getRoot() + "/out");
    assertEquals(0, axdll.OpenInputFile());
    return axdll;
  }

  /**
   * The tests expect auto trim to crop to the drawn extents. The model lines span 100 by 50 units,
   * which gives the 101 by 51 image that convertsToEachFormat checks.
   */
  private BufferedImage convert(AxDllConvert axdll, int format) throws Exception {
    assertEquals(0, axdll.SetOutputFormat(format));
    axdll.SetAutoTrim(1);
    assertEquals(0, axdll.Convert());
    return ImageIO.read(new File(tmp.getRoot(), "out"));
  }

  /**
   * stdout and stderr are sent into one buffer so the order of messages can be checked. The
   * finally block restores both streams even when main throws.
   */
  private static String run(String... args) {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text));
    // System.out is already the buffer here, so error text is interleaved with normal output.
    System.setErr(System.out);
    try {
      AxDllConvert.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return text.toString();
  }

  @Test
  public void printsUsageForWrongArguments() {
    assertTrue(run("drawing.dxf").startsWith("USAGE: AxDllConvert"));
  }

  @Test
  public void stopsAtAuthorisation() throws Exception {
    File output = new File(tmp.getRoot(), "out.gif");
    String text = run(drawing(), output.getPath(), "gif");
    assertTrue(text.contains("Authorizing...\njava.lang.Exception: ERROR: Unable to authorize DLL."));
    // main stops before converting, so no image is written.
    assertFalse(output.exists());
  }

  @Test
  public void listsLayoutsViewsAndLayers() throws Exception {
    AxDllConvert axdll = open();
    assertEquals(2, axdll.GetNumberOfLayouts());
    assertEquals("Model", axdll.GetLayoutName(0));
    assertEquals("Layout1", axdll.GetLayoutName(1));
    assertEquals(2, axdll.GetNumberOfNamedViews());
    assertEquals("Top", axdll.GetViewName(1));
    assertEquals(3, axdll.GetNumberOfLayers());
    assertEquals("Hidden", axdll.GetLayerName(2));
    // An index past the last layer yields null rather than an error.
    assertNull(axdll.GetLayerName(3));
    assertTrue(axdll.GetLayerStatus(0));
    assertFalse(axdll.GetLayerStatus(2));
    assertEquals(0, axdll.SetLayerStatus(2, true));
    assertTrue(axdll.GetLayerStatus(2));
  }

  @Test
  public void opensOnlyDxfFilesThatExist() throws Exception {
    AxDllConvert axdll = new AxDllConvert();
    axdll.InitDll();
    axdll.SetInputDirectory(tmp.getRoot().getPath());
    axdll.SetInputName("missing.dxf");
    assertNotEquals(0, axdll.OpenInputFile());
    // These bytes are binary rather than DXF text, so opening must fail.
    Files.write(tmp.newFile("binary.dwg").toPath(), new byte[] {'A', 'C', '1', '0', 0, 1});
    axdll.SetInputName("binary.dwg");
    assertNotEquals(0, axdll.OpenInputFile());
    assertFalse(axdll.FileIsOpen());
  }

  @Test
  public void convertsToEachFormat() throws Exception {
    AxDllConvert axdll = open();
    axdll.SetModelSpace();
    // The loop assumes the format constants are consecutive from JPG to PNG.
    for (int format = JPG_OUTPUT_FORMAT; format <= PNG_OUTPUT_FORMAT; ++format) {
      BufferedImage image = convert(axdll, format);
      assertEquals(101, image.getWidth());
      assertEquals(51, image.getHeight());
      // Image rows run downward, so drawing y = 0 is row 50 and y = 50 is row 0. The checks
      // compare colour channels with a margin so that lossy JPEG still passes.
      int red = image.getRGB(50, 50), blue = image.getRGB(50, 0), white = image.getRGB(50, 25);
      assertTrue((red >> 16 & 255) - (red & 255) > 80);
      assertTrue((blue & 255) - (blue >> 16 & 255) > 80);
      assertTrue((white & 255) > 200);
    }
    assertNotEquals(0, axdll.SetOutputFormat(12));
  }

  @Test
  public void drawsLayersThatAreOnInTheChosenSpace() throws Exception {
    AxDllConvert axdll = open();
    axdll.SetLayerStatus(2, true);
    // Once Hidden is on, its green diagonal from (0, 0) to (100, 50) crosses drawing point (50,
    // 25), which is image row 25. PNG keeps the exact colour.
    assertEquals(0xFF00FF00, convert(axdll, PNG_OUTPUT_FORMAT).getRGB(50, 25));
    axdll.SetPaperSpace();
    BufferedImage paper = convert(axdll, PNG_OUTPUT_FORMAT);
    // Paper space holds only the vertical line at x = 0, so trimming leaves a one pixel wide
    // image.
    assertEquals(1, paper.getWidth());
    assertEquals(0xFFFF0000, paper.getRGB(0, 50));
  }

  @Test
  public void failsToWriteIntoAMissingDirectory() throws Exception {
    AxDllConvert axdll = open();
    axdll.SetOutputName("out.png");
    axdll.SetOutputDirectory(tmp.getRoot() + "/missing");
    // Convert reports a non-zero code when the output directory does not exist.
    assertNotEquals(0, axdll.Convert());
  }
}
