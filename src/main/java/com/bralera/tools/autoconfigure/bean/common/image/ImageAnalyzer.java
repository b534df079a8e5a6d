/*
 * Detects GIF, JPEG, PNG, BMP or TIFF from an image's leading bytes and fills an ImageInfo with
 * width, height and a format name. The byte-array path records the size and hands a stream to the
 * stream parser. That parser branches on the first three or four bytes, then either jumps to fixed
 * header offsets or walks JPEG segments and TIFF entries, decoding numbers through readInt. Errors
 * are logged, never thrown, so callers always get an ImageInfo back, possibly only partly filled.
 */
package com.bralera.tools.autoconfigure.bean.common.image;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;

public class ImageAnalyzer {

  private static final Logger logger = LogManager.getLogger(ImageAnalyzer.class);

  public static final String PNG_FILE_TYPE_TEMPLATE = "png";

  public static final String JPEG_FILE_TYPE_TEMPLATE = "jpeg";

  public static final String JPG_FILE_TYPE_TEMPLATE = "jpg";

  public static final String BMP_FILE_TYPE_TEMPLATE = "bmp";

  /**
   * Indices 0, 1 and 3 form the GIF check; indices 1 and 5 form the two TIFF byte-order checks.
   */
  private static char[] values = new char[] {'G', 'I', 'B', 'F', 'C', 'M'};

  /**
   * "jpeg" and "jpg" give image/jpeg, any other name falls back to image/png, and a null name
   * throws NullPointerException from the string switch.
   */
  public MediaType getMediaType(String fileType) {
    MediaType type;
    switch (fileType) {
      case JPEG_FILE_TYPE_TEMPLATE:
      case JPG_FILE_TYPE_TEMPLATE:
        type = MediaType.IMAGE_JPEG;
        break;
      case PNG_FILE_TYPE_TEMPLATE:
        type = MediaType.IMAGE_PNG;
        break;
      default:
        type = MediaType.IMAGE_PNG;
    }
    return type;
  }

  /**
   * The size is set before parsing, so it is kept even when detection fails.
   */
  public ImageInfo process(byte[] bytes) {
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setSize(bytes.length);
    try (final InputStream is = new ByteArrayInputStream(bytes)) {
      imageInfo = process(is, imageInfo);
    } catch (Exception e) {
      logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
    }
    return imageInfo;
  }

  public ImageInfo process(InputStream is) {
    return process(is, new ImageInfo());
  }

  /**
   * Reads forward only, so the stream must sit at the file's first byte; with no matching
   * signature the ImageInfo comes back unchanged.
   */
  public ImageInfo process(InputStream is, ImageInfo imageInfo) {
    try {
      int c1 = is.read();
      int c2 = is.read();
      int c3 = is.read();

      int width;
      int height;

      if (c1 == values[0] && c2 == values[1] && c3 == values[3]) { // GIF
        // The three signature bytes plus three skipped bytes bring the stream to offset 6, where
        // little-endian width and height follow.
        is.skip(3);
        width = readInt(is, 2, false);
        height = readInt(is, 2, false);
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfo.setMimeType("gif");
      } else {
        if (c1 == 0xFF && c2 == 0xD8) { // JPEG

          // Continues only while the byte before a marker is 255; end of stream reads as -1 and
          // ends the walk with no dimensions set.
          while (c3 == 255) {
            int marker = is.read();
            int len = readInt(is, 2, true);

            if (marker == 192 || marker == 193 || marker == 194) {
              is.skip(1);
              height = readInt(is, 2, true);
              width = readInt(is, 2, true);
              imageInfo.setHeight(height);
              imageInfo.setWidth(width);
              imageInfo.setMimeType("jpeg");
              break;
            }

            // The segment length counts its own two bytes, which readInt has already consumed.
            is.skip(len - 2);
            c3 = is.read();
          }

        } else {
          if (c1 == 137 && c2 == 80 && c3 == 78) { // PNG

            // Offset 3 plus 15 puts width at bytes 18-19 and, after skipping two more, height at
            // 22-23, both read big-endian.
            is.skip(15);
            width = readInt(is, 2, true);
            is.skip(2);
            height = readInt(is, 2, true);
            imageInfo.setWidth(width);
            imageInfo.setHeight(height);
            imageInfo.setMimeType("png");

          } else {
            if (c1 == 66 && c2 == 77) { // BMP
              is.skip(15);
              width = readInt(is, 2, false);
              is.skip(2);
              height = readInt(is, 2, false);

              imageInfo.setWidth(width);
              imageInfo.setHeight(height);
              imageInfo.setMimeType("bmp");

            } else {
              // The fourth byte is read only here, because only the TIFF check needs it.
              int c4 = is.read();
              if ((c1 == values[5] && c2 == values[5] && c3 == 0 && c4 == 42) || (c1 == values[1] && c2 == values[1] && c3 == 42 && c4 == 0)) { // TIF
                boolean bigEndian = c1 == values[5];
                int firstIFDOffset = 0;

                //the number of bytes in the IFD offset is constant
                // in current TIFF spec (4 bytes)...
                firstIFDOffset = readInt(is, 4, bigEndian);

                //the number of bytes to skip
                //skip = first IFD offset - byte count up to this point (always 8)
                is.skip(firstIFDOffset - 8);
                int tagCount = readInt(is, 2, bigEndian);
                for (int i = 1; i <= tagCount; i++) {
                  int tag = readInt(is, 2, bigEndian);
                  int fieldType = readInt(is, 2, bigEndian);
                  int valOffset;
                  long count =
                      readInt(is, 4, bigEndian);

                  // Types 3 and 8 hold a 2-byte value inside the 4-byte slot; skipping the other
                  // two bytes keeps each 12-byte entry aligned.
                  if (fieldType == 3 || fieldType == 8) {
                    valOffset = readInt(is, 2, bigEndian);
                    is.skip(2);
                  } else {
                    valOffset = readInt(is, 4, bigEndian);
                  }

                  if (tag == 256) {
                    imageInfo.setWidth(valOffset);
                  } else if (tag == 257) {
                    imageInfo.setHeight(valOffset);
                  }

                  width = imageInfo.getWidth();
                  height = imageInfo.getHeight();
                  // Breaks once both values differ from -1, so "tiff" is set only after both tag
                  // 256 and tag 257 have been seen.
                  if (width != -1 && height != -1) {
                    imageInfo.setMimeType("tiff");
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
    }
    return imageInfo;
  }

  /**
   * Only "png" yields true; the result depends on imageFormat alone.
   */
  public boolean hasTransparency(final String imageFormat, int transparencyMode) {
    switch (imageFormat) {
      case PNG_FILE_TYPE_TEMPLATE:
        return true;
      case JPG_FILE_TYPE_TEMPLATE:
      case JPEG_FILE_TYPE_TEMPLATE:
      default:
        return false;
    }
  }

  /**
   * Big-endian starts at the highest shift and steps down by 8, while little-endian starts at 0
   * and steps up; bytes 0x01 then 0x02 give 258 big-endian and 513 little-endian.
   */
  private int readInt(final InputStream is, final int noOfBytes, final boolean bigEndian) throws IOException {
    int ret = 0;
    int sv = bigEndian ? ((noOfBytes - 1) * 8) : 0;
    int cnt = bigEndian ? -8 : 8;
    for (int i = 0; i < noOfBytes; i++) {
      ret |= is.read() << sv;
      sv += cnt;
    }
    return ret;
  }

}
