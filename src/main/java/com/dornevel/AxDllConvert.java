/*
 * Drives a native drawing-to-image conversion library through JNI, with a command-line main as its
 * test harness. The constructor loads the library, then main calls the native methods in a fixed
 * order. It initializes, authorizes with a key string, sets the input and output names, and opens
 * the input. It then lists layouts, named views and layers, sets the output options and converts.
 * Close and uninitialize run in a finally block. The library keeps the session state between these
 * calls, and main treats a status of 0 as success.
 */
package com.dornevel;

public class AxDllConvert {
  /**
   * System.loadLibrary maps this name to the platform's file name and searches java.library.path
   * for it.
   */
  private static final String AX_DLL = "Ax2008Dll";
  /**
   * Main passes this key to Shaker, and a nonzero result stops the run before any file is touched.
   */
  public static final String SHAKER = "ShakeIt";
  private static final String LOAD_ERROR_MSG = "Error while loading the auto-cad image conversion library.";

  // Supported output file types
  public static final int JPG_OUTPUT_FORMAT = 9;
  /**
   * These codes go to SetOutputFormat, and main chooses one from its third argument.
   */
  public static final int GIF_OUTPUT_FORMAT = 10;
  public static final int PNG_OUTPUT_FORMAT = 11;

  /**
   * Main compares the third argument against these names, ignoring case.
   */
  public static final String PNG_FORMAT = "png";
  public static final String JPG_FORMAT = "jpg";
  public static final String GIF_FORMAT = "gif";

  /**
   * Default constructor.
   * 
   * @throws Exception
   */
  public AxDllConvert() throws Exception {
    try {
      // Load DLL
      System.loadLibrary(AX_DLL);
    } catch (java.lang.UnsatisfiedLinkError e) {
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to be
      // rewrapped as the checked Exception with the load message.
      throw new Exception(LOAD_ERROR_MSG + " (" + e.getMessage() + ").");
    } catch (Exception e) {
      // Catches runtime exceptions from loading, such as SecurityException, and wraps them the
      // same way.
      throw new Exception(LOAD_ERROR_MSG + " (" + e.getMessage() + ").");
    }
  }

  /**************************************************************************************************
   * AxDll Function Prototypes
   * 
   * The AxDll function prototypes, defined on these following lines, must respect the internal AxDll
   * definition. Keep in mind that Java is case sensitive. For this reason, in order to call the AxDll
   * functions, use the same naming convention as described in the AxDll documentation).
   *************************************************************************************************/

  /* Functions */
  public native int InitDll() throws Error;

  public native int UninitDll() throws Error;

  public native int Shaker(String shaker) throws Error;

  public native int SetInputName(String inputFile) throws Error;

  public native int SetOutputName(String outputFile) throws Error;

  public native int SetInputDirectory(String inputDir) throws Error;

  public native int SetOutputDirectory(String outputDir) throws Error;

  public native int SetQuietMode();

  public native int SetBlackAndWhite();

  public native int SetViewMode(int mode);

  public native int SetLastSavedView();

  public native int SetPaperSpace();

  public native int SetModelSpace();

  public native int SetVersion(int nVersion);

  public native int SetInputFormat(int nInputFormat);

  public native int SetOutputFormat(int nOutputFormat);

  /**
   * A Java long reaches the native side as a 64-bit jlong.
   */
  public native int SetDrawingHeight(long lHeight);

  public native int SetDrawingWidth(long lWidth);

  public native int SetEncoding(int nEncoding);

  public native int SetAutoTrim(int nAutoTrim);

  public native int Convert();

  public native int OpenInputFile();

  public native boolean FileIsOpen();

  public native int CloseInputFile();

  public native int GetNumberOfLayouts();

  /**
   * The index is expected in the range 0 to GetNumberOfLayouts() - 1, as the listing loop in main
   * uses it.
   */
  public native String GetLayoutName(int nLayout);

  public native int GetNumberOfNamedViews();

  public native String GetViewName(int nView);

  public native int GetNumberOfLayers();

  public native String GetLayerName(int nLayer);

  public native boolean GetLayerStatus(int nLayer);

  public native int SetLayerStatus(int nLayer, boolean bOn);

  /**************************************************************************************************
   * Test application
   *************************************************************************************************/
  public static void main(String[] args) {
    AxDllConvert axdll = null;
    // PNG stays the format whenever the third argument is neither jpg nor gif, so "png" and any
    // unknown word both give PNG.
    int outputFormat = PNG_OUTPUT_FORMAT;

    try {
      // Any other count prints usage and returns before the library loads, so axdll is still null
      // and the finally block does no cleanup.
      if (args.length != 3) {
        System.out.println("USAGE: AxDllConvert <DWG/DXF file> <output file> <output format [" + PNG_FORMAT + "|" + JPG_FORMAT + "|"
            + GIF_FORMAT + "]>");
        return;
      }

      String acadFileStr = args[0];
      String outputImgStr = args[1];

      // Print input/ouput files
      System.out.println("Input: " + acadFileStr);
      System.out.println("Output: " + outputImgStr);

      // Set output format
      if (args[2].compareToIgnoreCase(JPG_FORMAT) == 0) {
        outputFormat = JPG_OUTPUT_FORMAT;
        System.out.println("Format: JPG");
      } else if (args[2].compareToIgnoreCase(GIF_FORMAT) == 0) {
        outputFormat = GIF_OUTPUT_FORMAT;
        System.out.println("Format: GIF");
      } else {
        System.out.println("Format: PNG");
      }

      // If loading fails here, axdll stays null and the catch prints the wrapped message.
      axdll = new AxDllConvert();

      // Initialize library
      System.out.println("Initializing...");
      // Each nonzero status throws, which skips the remaining steps but still reaches
      // CloseInputFile and UninitDll in finally.
      if (axdll.InitDll() != 0) {
        throw new Exception("ERROR: Unable to initialize DLL.");
      }

      // Auhorize access
      System.out.println("Authorizing...");
      if (axdll.Shaker(SHAKER) != 0) {
        throw new Exception("ERROR: Unable to authorize DLL.");
      }

      // Set input file
      System.out.println("Setting input file...");
      if (axdll.SetInputName(acadFileStr) != 0) {
        throw new Exception("ERROR: Unable to set input file.");
      }

      // Set output file
      System.out.println("Setting output file...");
      if (axdll.SetOutputName(outputImgStr) != 0) {
        throw new Exception("ERROR: Unable to set output file.");
      }

      // Open input file
      System.out.println("Opening input file...");
      // Opening must come before the layout, view and layer queries below, which read from the
      // open drawing.
      if (axdll.OpenInputFile() != 0) {
        throw new Exception("ERROR: Unable to open input file.");
      }

      // Get number of layouts
      int nLayouts = axdll.GetNumberOfLayouts();
      System.out.println("Number of layouts: " + nLayouts);

      for (int i = 0; i < nLayouts; ++i) {
        // Get layout title
        String layoutName = axdll.GetLayoutName(i);
        System.out.println("Layout #" + i + " " + layoutName);
      }

      // Get number of named views
      int nNamedViews = axdll.GetNumberOfNamedViews();
      System.out.println("Number of Named Views: " + nNamedViews);

      for (int i = 0; i < nNamedViews; ++i) {
        // Get named view title
        String viewName = axdll.GetViewName(i);
        System.out.println("Named View #" + i + " " + viewName);
      }

      // Get number of layers
      int nLayers = axdll.GetNumberOfLayers();
      System.out.println("Number of layers: " + nLayers);

      for (int i = 0; i < nLayers; ++i) {
        // Get layer state
        boolean isOn = axdll.GetLayerStatus(i);

        // Get layer title
        String layerTitle = axdll.GetLayerName(i);
        System.out.println("Layer #" + i + " " + layerTitle + " " + isOn);
      }

      // Set output format
      axdll.SetOutputFormat(outputFormat);

      // Set model space
      axdll.SetModelSpace();

      // Set auto trim
      axdll.SetAutoTrim(1);

      // Convert
      System.out.println("Converting image...");
      if (axdll.Convert() != 0) {
        throw new Exception("ERROR: Unable to convert image.");
      }

      System.out.println("Image conversion completed.");
      System.out.println("Output saved in: " + outputImgStr);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      // Cleanup runs after any failure once the library has loaded. Close comes before
      // uninitialize, and both return values are ignored.
      if (axdll != null) {
        axdll.CloseInputFile();
        axdll.UninitDll();
      }
    }
  }
}
