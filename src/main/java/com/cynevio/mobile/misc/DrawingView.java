/*
 * Lets the user draw arrows, lines, ovals and rectangles over an image by touch, keeps them as an
 * undo/redo history, and exports them as one SVG document together with a previously saved SVG.
 * Each gesture adds an Annotation on ACTION_DOWN and reshapes it on each ACTION_MOVE. On ACTION_UP
 * it stores an SVG fragment whose coordinates are scaled from view pixels to the image size set
 * through setImageWidth and setImageHeight. onDraw paints the live Path or ShapeDrawable of each
 * annotation, then renders the saved SVG on top. On resize, onLayout rescales the on-screen
 * geometry using sizes the caller supplies beforehand through setPrevImageSize and
 * setCurrImageSize.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.cynevio.mobile.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DrawingView extends View {
    private static final String TAG = "DrawingView";

    /**
     * Stroke width in SVG units; on screen it is multiplied by the display density, while the SVG
     * style writes it unscaled.
     */
    private static final float SVG_STROKE_WIDTH = 5.f;

    /**
     * Values accepted by setShapeToDraw; arrow and line are drawn as Paths, oval and rect as
     * ShapeDrawables.
     */
    public static final int SHAPE_ARROW = 0;
    public static final int SHAPE_OVAL = 1;
    public static final int SHAPE_RECT = 2;
    public static final int SHAPE_LINE = 3;

    private static final int DEFAULT_COLOR = 0xFFFF0000;
    /**
     * Arrowhead length is in raw view pixels, not scaled by density.
     */
    private static final int ARROWHEAD_LENGTH = 20;
    /**
     * A move must reach this many raw view pixels from the touch-down point on at least one axis
     * before a shape is started.
     */
    private static final int MINIMUM_MOVE_DELTA = 10;

    /**
     * Evaluated as a field initializer, after the View constructor has run, so resources are
     * available; only the on-screen stroke uses it.
     */
    private final float DISPLAY_DENSITY = getResources().getDisplayMetrics().density;

    private Paint mDrawPaint;
    private int mShapeToDraw;

    /**
     * Committed annotations in drawing order; during a gesture the last element is the one being
     * drawn.
     */
    private ArrayList<Annotation> mAnnotationsToDraw;
    /**
     * Undone annotations; redo takes from the end, so the list behaves as a stack.
     */
    private ArrayList<Annotation> mAnnotationsToRedo;
    /**
     * Holds the redo list while a gesture is in progress, so it can be put back if the gesture
     * turns out to be a tap.
     */
    private ArrayList<Annotation> mTempAnnotationsToRedo;

    /**
     * Touch-down point, truncated to whole pixels, and the latest touch point, both in view
     * coordinates.
     */
    private float mStartX;
    private float mStartY;
    private float mEndX;
    private float mEndY;

    /**
     * Intrinsic image size; SVG output is written in these coordinates rather than in view pixels.
     */
    private int mImageHeight;
    private int mImageWidth;
    /**
     * Read only by onTouchEvent; the setEnabled override stores the flag here instead of calling
     * View.setEnabled.
     */
    private boolean mEnabled;
    /**
     * Previously saved SVG markup; drawn over the annotations, merged into getSVG output and
     * dropped by clear.
     */
    private String mExistingSVG;
    /**
     * Becomes true once a move passes MINIMUM_MOVE_DELTA and tells ACTION_UP whether a shape was
     * really drawn.
     */
    private boolean mIsDrawing;

    /**
     * -1 means unset; onLayout scales only after setPrevImageSize has supplied the previous size,
     * and then resets it.
     */
    private int prevH = -1;
    private int prevW = -1;
    private int currH = -1;
    private int currW = -1;

    // Listeners
    private DrawingViewListener mDrawingViewListener;
    private SVGErrorListener svgErrorListener;

    /**
     * Kept so showSVGErrorDialog can avoid stacking a second dialog while one is showing.
     */
    private AlertDialog mSVGErrorDialog;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    /**
     * Starts with empty histories, the oval tool and a round-capped stroke in the default color.
     */
    private void setupDrawing() {
        mAnnotationsToDraw = new ArrayList<Annotation>();
        mAnnotationsToRedo = new ArrayList<Annotation>();
        mTempAnnotationsToRedo = new ArrayList<Annotation>();

        mShapeToDraw = SHAPE_OVAL;

        mDrawPaint = new Paint();
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStyle(Paint.Style.STROKE); // Fill or Stroke
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        mDrawPaint.setStrokeWidth(SVG_STROKE_WIDTH * DISPLAY_DENSITY);
        mDrawPaint.setColor(DEFAULT_COLOR);
    }

    /**
     * Each new annotation copies this paint, so annotations drawn earlier keep their color.
     */
    public void setBrushColor(int brushColor) {
        mDrawPaint.setColor(brushColor);
    }

    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    public void setShapeToDraw(int shapeToDraw) {
        this.mShapeToDraw = shapeToDraw;
    }

    public int getShapeToDraw() {
        return mShapeToDraw;
    }

    @Override
    public void setEnabled(boolean b) {
        mEnabled = b;
    }

    /**
     * Stored without validation; parsing happens in getSVG, getParsedSVG and on every draw.
     */
    public void setSVG(String svg) {
        mExistingSVG = svg;
    }

    /**
     * Returns null when there is neither a saved SVG nor any annotation. Otherwise it builds a new
     * svg root sized to the image, copies in the child nodes of the saved SVG's root element, then
     * appends each annotation's fragment. If parsing or serializing the saved SVG throws, the
     * error is logged and the saved content is left out, but the annotations are still emitted.
     */
    public String getSVG() {
        if (mExistingSVG == null && mAnnotationsToDraw.size() == 0) return null;

        StringBuilder svg = new StringBuilder();
        svg.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">");
        svg.append(String.format(Locale.US, "<svg width=\"%d\" height=\"%d\">", mImageWidth, mImageHeight));

        if (mExistingSVG != null) {
            Log.d(mExistingSVG);
            try {
                DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
                // Keep entities and external DTDs out of the parsed markup.
                dbf.setExpandEntityReferences(false);
                // If the parser rejects a feature, the exception is swallowed and any features
                // after it in this block are not set.
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException ignored) {
                    // Feature not supported by this parser.
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(mExistingSVG)));

                // Only the root's children are taken, so the saved root element and its attributes
                // are replaced by the root written above.
                NodeList elements = doc.getDocumentElement().getChildNodes();
                if (elements.getLength() > 0) {
                    TransformerFactory transFactory = TransformerFactory.newInstance();
                    Transformer transformer = transFactory.newTransformer();
                    StringWriter buffer = new StringWriter();
                    // Without this, each transformed node could be preceded by its own XML
                    // declaration inside the combined document.
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    // Every child node, including text and comment nodes, is written in order into
                    // one shared buffer.
                    for (int i = 0; i < elements.getLength(); i++) {
                        Node n = elements.item(i);
                        transformer.transform(new DOMSource(n), new StreamResult(buffer));
                    }
                    svg.append(buffer.toString());
                }
            } catch (ParserConfigurationException e) {
                Log.e(TAG, e);
            } catch (SAXException e) {
                Log.e(TAG, e);
            } catch (IOException e) {
                Log.e(TAG, e);
            } catch (TransformerConfigurationException e) {
                Log.e(TAG, e);
            } catch (TransformerException e) {
                Log.e(TAG, e);
            }
        }

        // Each fragment was set on ACTION_UP and is already in image coordinates.
        for (Annotation an : mAnnotationsToDraw) {
            svg.append(an.svg);
        }

        svg.append("</svg>");
        return svg.toString();
    }

    /**
     * Returns the saved SVG parsed for rendering, or null when none is set, when it fails the XML
     * check (after showing the error dialog) or when the SVG library rejects it.
     */
    public SVG getParsedSVG() {
        if (mExistingSVG != null) {
            if (Utility.isXMLValid(mExistingSVG)) {
                try {
                    return SVG.getFromString(mExistingSVG);
                } catch (SVGParseException e) {
                    Log.e(TAG, e);
                }
            } else {
                showSVGErrorDialog();
            }
        }

        return null;
    }

    public String getExistingSVG() {
        return mExistingSVG;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect drawing and undo.
     */
    public ArrayList<Annotation> getAnnotationsToDraw() {
        return mAnnotationsToDraw;
    }

    public ArrayList<Annotation> getAnnotationsToRedo() {
        return mAnnotationsToRedo;
    }

    /**
     * Replaces both lists by reference, for example with lists taken from the getters earlier. The
     * saved SVG and the temporary redo list are left as they are, and no redraw is requested.
     */
    public void restoreState(ArrayList<Annotation> annotationsToDraw, ArrayList<Annotation> annotationsToRedo) {
        this.mAnnotationsToDraw = annotationsToDraw;
        this.mAnnotationsToRedo = annotationsToRedo;
    }

    public void setDrawingViewListener(DrawingViewListener listener) {
        mDrawingViewListener = listener;
    }

    public void setSVGErrorListener(SVGErrorListener svgErrorListener) {
        this.svgErrorListener = svgErrorListener;
    }

    public boolean hasAnnotationsToDraw() {
        return mAnnotationsToDraw.size() > 0;
    }

    public boolean hasAnnotationsToRedo() {
        return mAnnotationsToRedo.size() > 0;
    }

    /**
     * Unlike hasAnnotationsToDraw, this also counts a saved SVG, since clear removes that too.
     */
    public boolean hasAnnotationsToClear() {
        return (mAnnotationsToDraw.size() > 0 || mExistingSVG != null);
    }

    /**
     * Moves the last annotation onto the redo stack. Callers need hasAnnotationsToDraw to be true,
     * because removing index -1 from an empty list throws. The drawing cache is dropped before the
     * change and rebuilt after it.
     */
    public void undo() {
        destroyDrawingCache();
        Annotation a = mAnnotationsToDraw.remove(mAnnotationsToDraw.size() - 1);
        mAnnotationsToRedo.add(a);
        invalidate();

        if (mDrawingViewListener != null) mDrawingViewListener.OnDrawingChanged();

        buildDrawingCache();
    }

    /**
     * Mirror of undo: pops the redo stack back onto the draw list, so it needs
     * hasAnnotationsToRedo to be true.
     */
    public void redo() {
        destroyDrawingCache();
        Annotation a = mAnnotationsToRedo.remove(mAnnotationsToRedo.size() - 1);
        mAnnotationsToDraw.add(a);
        invalidate();

        if (mDrawingViewListener != null) mDrawingViewListener.OnDrawingChanged();

        buildDrawingCache();
    }

    /**
     * Removes the saved SVG and both histories, so nothing can be redone afterwards.
     */
    public void clear() {
        destroyDrawingCache();
        mExistingSVG = null;
        mAnnotationsToDraw.clear();
        mAnnotationsToRedo.clear();
        invalidate();

        if (mDrawingViewListener != null) mDrawingViewListener.OnDrawingChanged();

        buildDrawingCache();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw user's annotations.
        for (Annotation an : mAnnotationsToDraw) {
            // Paths carry their own copy of the paint; shapes carry theirs inside the
            // ShapeDrawable.
            if (an.type == Annotation.PATH) {
                canvas.drawPath((Path) an.pathOrShape, an.paintForPath);
            } else {
                ((ShapeDrawable) an.pathOrShape).draw(canvas);
            }
        }

        // Drawn last, so the saved SVG appears above the new annotations.
        if (mExistingSVG != null) {
            checkAndRenderSVG(canvas);
        }
    }

    /**
     * Parses the saved markup on every call, so each redraw repeats the XML check and the SVG
     * parse. Invalid XML shows the error dialog instead, and a parse failure is only logged. A
     * document width of -1 is treated as nothing to draw. The view box is the image size
     * multiplied by the image-to-view factors, so it also depends on the view's current size.
     */
    private void checkAndRenderSVG(Canvas canvas) {
        if (Utility.isXMLValid(mExistingSVG)) {
            try {
                SVG existingSVG = SVG.getFromString(mExistingSVG);
                // Check that there are objects to be drawn.
                if (existingSVG.getDocumentWidth() != -1) {
                    // Resize SVG to intrinsic image size.
                    existingSVG.setDocumentViewBox(0, 0, mImageWidth * getWidthFactor(), mImageHeight * getHeightFactor());
                    // Render the existing annotations.
                    existingSVG.renderToCanvas(canvas);
                }
            } catch (SVGParseException e) {
                Log.e(TAG, e);
            }
        } else {
            showSVGErrorDialog();
        }
    }

    /**
     * Does nothing while the previous dialog is still showing, which matters because onDraw can
     * call this on every redraw. The dialog cannot be cancelled, so the user must pick a button.
     * Both buttons call svgErrorListener, which must therefore be set before the user taps one.
     */
    private void showSVGErrorDialog() {
        if (mSVGErrorDialog != null && mSVGErrorDialog.isShowing()) return;

        AlertDialog.Builder svgAlertBuilder = new AlertDialog.Builder(getContext());
        svgAlertBuilder.setTitle(R.string.svg_error_dialog_title);
        svgAlertBuilder.setMessage(R.string.svg_error_dialog_message);
        svgAlertBuilder.setCancelable(false);

        svgAlertBuilder.setPositiveButton(R.string.svg_error_dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                svgErrorListener.onCancelSVGError();
            }
        });

        svgAlertBuilder.setNegativeButton(R.string.svg_error_dialog_create_new_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                svgErrorListener.onRecreateSVG();
            }
        });

        AlertDialog svgAlert = svgAlertBuilder.create();
        mSVGErrorDialog = svgAlert;
        svgAlert.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // When disabled, touches are not consumed and no annotation is started.
        if (!mEnabled) return false;

        // The cache is dropped on every event, but it is rebuilt at the end only when the event is
        // consumed.
        destroyDrawingCache();
        boolean continueProcessingEvent = true;

        mEndX = motionEvent.getX();
        mEndY = motionEvent.getY();

        // getAction is not masked, so second-finger pointer actions match no case and fall to
        // default.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.d(TAG, "onTouchEvent, MotionEvent.ACTION_DOWN");
                // Truncating the start point means the later bounds and SVG coordinates begin on
                // whole pixels.
                mStartX = (int) mEndX;
                mStartY = (int) mEndY;

                // The annotation is added at once, with an empty Path or zero-size bounds, so
                // ACTION_MOVE can always reshape the last list element. setAnnotationsHistoryState
                // also parks the redo list.
                if (mShapeToDraw == SHAPE_ARROW || mShapeToDraw == SHAPE_LINE) {
                    Annotation an = new Annotation();
                    an.type = Annotation.PATH;
                    Path path = new Path();
                    an.pathOrShape = path;
                    // Copying the paint fixes the current color for this annotation.
                    an.paintForPath = new Paint(mDrawPaint);

                    setAnnotationsHistoryState(an);
                } else {
                    ShapeDrawable sd = null;
                    if (mShapeToDraw == SHAPE_OVAL) {
                        sd = new ShapeDrawable(new OvalShape());
                    } else if (mShapeToDraw == SHAPE_RECT) {
                        sd = new ShapeDrawable(new RectShape());
                    }
                    // The drawable gets its own copy of the current paint, as path annotations do.
                    sd.getPaint().set(mDrawPaint);
                    Annotation an = new Annotation();
                    an.type = Annotation.SHAPE;
                    an.pathOrShape = sd;

                    setAnnotationsHistoryState(an);

                    sd.setBounds((int) mStartX, (int) mStartY, (int) mStartX, (int) mStartY);
                    Log.d(TAG, String.format(Locale.US, "Start shape at %f, %f.", mStartX, mStartY));
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                Log.d(TAG, "onTouchEvent, MotionEvent.ACTION_MOVE");
                // Example: with start (100,100), a move to (105,108) is ignored and returns false,
                // while a move to (112,104) starts drawing because the X distance reaches 10.
                // Distance is measured from the touch-down point, not from the previous event.
                if (Math.abs(mStartX - mEndX) < MINIMUM_MOVE_DELTA &&
                    Math.abs(mStartY - mEndY) < MINIMUM_MOVE_DELTA) {
                    return false;
                }

                mIsDrawing = true;
                // This is the placeholder added on ACTION_DOWN.
                Annotation currAnnotation = mAnnotationsToDraw.get(mAnnotationsToDraw.size() - 1);
                if (mShapeToDraw == SHAPE_ARROW || mShapeToDraw == SHAPE_LINE) {
                    Path currPath = (Path) currAnnotation.pathOrShape;
                    // The path is rebuilt from scratch on each move, so it stays a straight line
                    // from the start to the current finger position.
                    currPath.reset();

                    currPath.moveTo(mStartX, mStartY);
                    currPath.lineTo(mEndX, mEndY);
                    if (mShapeToDraw == SHAPE_ARROW) {
                        ArrowPathValues ap = getArrowPathValues();
                        currPath.lineTo(ap.head1X, ap.head1Y);
                        // Moving back to the tip lets the second head line start there instead of
                        // at the end of the first.
                        currPath.moveTo(mEndX, mEndY);
                        currPath.lineTo(ap.head2X, ap.head2Y);
                    }
                } else {
                    // The bounds are normalised, so dragging up or left still gives a
                    // positive-size shape.
                    ShapeBounds sb = getShapeBounds();
                    ShapeDrawable currSd = (ShapeDrawable) currAnnotation.pathOrShape;
                    currSd.setBounds((int) sb.left, (int) sb.top, (int) sb.right, (int) sb.bottom);
                    Log.d(TAG, String.format(Locale.US,
                            "setBounds %d, %d, %d, %d",
                            (int) sb.left, (int) sb.top, (int) sb.right, (int) sb.bottom));
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouchEvent, MotionEvent.ACTION_UP");
                // A tap or a sub-threshold drag removes the placeholder and restores the parked
                // redo list, and the event is reported as not consumed.
                if (!mIsDrawing) {
                    // The user didn't actually draw a shape
                    undoAnnotationsHistoryState();
                    continueProcessingEvent = false;
                } else {
                    // The user actually drew a shape
                    mIsDrawing = false;
                    // The SVG is computed once from the final start and end points, in image
                    // coordinates. The on-screen geometry from the last move is kept as it is.
                    Annotation an = mAnnotationsToDraw.get(mAnnotationsToDraw.size() - 1);
                    if (mShapeToDraw == SHAPE_ARROW) {
                        String svg = getArrowPathSVG();
                        an.svg = svg;
                        Log.d(TAG, "Path SVG: " + svg);
                    } else if (mShapeToDraw == SHAPE_RECT) {
                        String svg = getRectSVG();
                        an.svg = svg;
                        Log.d(TAG, "Rect SVG: " + svg);
                    } else if (mShapeToDraw == SHAPE_OVAL) {
                        String svg = getOvalSVG();
                        an.svg = svg;
                        Log.d(TAG, "Oval SVG: " + svg);
                    } else if (mShapeToDraw == SHAPE_LINE) {
                        String svg = getLineSVG();
                        an.svg = svg;
                        Log.d(TAG, "Line SVG: " + svg);
                    }

                    // Notify listener of drawing changes.
                    if (mDrawingViewListener != null) mDrawingViewListener.OnDrawingChanged();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "onTouchEvent, MotionEvent.ACTION_CANCEL");
                mIsDrawing = false;
                // Only an annotation whose svg is still null, meaning a gesture in progress, is
                // removed. A finished annotation is kept, and the size check covers a cancel that
                // arrives when there are no annotations.
                if (mAnnotationsToDraw.size() > 0
                        && mAnnotationsToDraw.get(mAnnotationsToDraw.size() - 1).svg == null) {
                    undoAnnotationsHistoryState();
                }
                invalidate();
                return false;
            // Any other action is not consumed.
            default:
                return false;
        }

        // Consumed events rebuild the cache and request a redraw. Returning true for ACTION_DOWN
        // is what makes Android deliver the move and up events that follow.
        if (continueProcessingEvent) {
            buildDrawingCache();
            invalidate(); // redraw view
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses setAnnotationsHistoryState: it drops the placeholder and appends the parked redo
     * entries. Example: redo holds [A,B] before touch-down; after a tap the placeholder is gone
     * and redo is [A,B] again.
     */
    private void undoAnnotationsHistoryState() {
        mAnnotationsToDraw.remove(mAnnotationsToDraw.size() - 1);
        mAnnotationsToRedo.addAll(mTempAnnotationsToRedo);
        mTempAnnotationsToRedo.clear();
    }

    /**
     * Starting a gesture adds the placeholder and empties the redo stack, as any new drawing does.
     * The old redo entries stay in the temporary list until the gesture's outcome is known. After
     * a completed gesture that list is not cleared, but the next call overwrites it.
     */
    private void setAnnotationsHistoryState(Annotation an) {
        mAnnotationsToDraw.add(an);
        mTempAnnotationsToRedo.clear();
        mTempAnnotationsToRedo.addAll(mAnnotationsToRedo);
        mAnnotationsToRedo.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If the canvas has been resized, let's scale the annotations.
        if (changed && prevH != -1 && prevW != -1) {

            // Scale to layouts new size.
            float scaleH = (float) currH / prevH;
            // Example: setPrevImageSize(500, 1000) and setCurrImageSize(250, 2000) give scaleH 0.5
            // and scaleW 2.0, so a point at (30, 40) moves to (60, 20). Height comes first in both
            // setters.
            float scaleW = (float) currW / prevW;

            // Scale the annotations to draw.
            for (Annotation an : mAnnotationsToDraw) {
                // Both histories are scaled so redone annotations match the new size. The stored
                // svg strings need no change because they are already in image coordinates.
                if (an.pathOrShape instanceof ShapeDrawable) {
                    scaleShape(scaleH, scaleW, an);
                } else if (an.pathOrShape instanceof Path) {
                    scalePath(scaleH, scaleW, an);
                }
            }

            // Scale the annotations to redo.
            for (Annotation an : mAnnotationsToRedo) {
                if (an.pathOrShape instanceof ShapeDrawable) {
                    scaleShape(scaleH, scaleW, an);
                } else if (an.pathOrShape instanceof Path) {
                    scalePath(scaleH, scaleW, an);
                }
            }

            // Reset.
            prevH = -1;
            // Resetting means the scaling happens once per setPrevImageSize call, even if layout
            // runs again.
            prevW = -1;
        }
    }

    /**
     * Scales a copy of the path around the view origin and swaps it in, so the original Path
     * object is not modified; the annotation's paint is kept.
     */
    private void scalePath(float scaleH, float scaleW, Annotation an) {
        Path path = new Path((Path) an.pathOrShape);

        // Scale path.
        Matrix matrix = new Matrix();
        matrix.setScale(scaleW, scaleH);
        path.transform(matrix);
        an.pathOrShape = path;
    }

    /**
     * Scales the bounds around the origin and truncates each edge to int; for example, left 101 at
     * factor 0.5 becomes 50. The same drawable is kept and only its bounds change.
     */
    private void scaleShape(float scaleH, float scaleW, Annotation an) {
        ShapeDrawable sd = (ShapeDrawable) an.pathOrShape;

        // Scale rectangle.
        Rect rect = new Rect(sd.getBounds());
        rect.top = (int) (rect.top * scaleH);
        rect.bottom = (int) (rect.bottom * scaleH);
        rect.right = (int) (rect.right * scaleW);
        rect.left = (int) (rect.left * scaleW);

        sd.setBounds(rect);

        an.pathOrShape = sd;
    }

    /**
     * Must be called before the layout pass that should rescale; if either value is -1, onLayout
     * does nothing.
     */
    public void setPrevImageSize(int prevH, int prevW) {
        this.prevH = prevH;
        this.prevW = prevW;
    }

    /**
     * Target size for the next rescale; unlike the previous size, it is not reset after use.
     */
    public void setCurrImageSize(int currH, int currW) {
        this.currH = currH;
        this.currW = currW;
    }

    /**
     * Orders the start point and the latest point into left, top, right and bottom. Example: start
     * (50,80) and end (20.7,120.4) give left 20, right 50, top 80 and bottom 120, because end
     * values are truncated and start values are already whole.
     */
    public ShapeBounds getShapeBounds() {
        ShapeBounds sb = new ShapeBounds();

        if (mStartX < mEndX) {
            sb.left = mStartX;
            sb.right = (int) mEndX;
        } else {
            sb.left = (int) mEndX;
            sb.right = mStartX;
        }

        if (mStartY < mEndY) {
            sb.top = mStartY;
            sb.bottom = (int) mEndY;
        } else {
            sb.top = (int) mEndY;
            sb.bottom = mStartY;
        }

        return sb;
    }

    /**
     * Both heads are placed relative to the start point: at 1-f of the way along the shaft, offset
     * by f times the shaft turned a quarter turn each way. Example: start (0,0) and end (100,0)
     * give length 100 and f 0.2, so the heads are at (80,-20) and (80,20). For shafts of length 20
     * or less, f is 1 and the heads lie beside the start; end (10,0) gives (0,-10) and (0,10).
     */
    private ArrowPathValues getArrowPathValues() {
        ArrowPathValues ap = new ArrowPathValues();

        float deltaX = mEndX - mStartX;
        float deltaY = mEndY - mStartY;
        float hyp = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        float f;
        if (ARROWHEAD_LENGTH < hyp) {
            f = ARROWHEAD_LENGTH / hyp;
        } else {
            f = 1;
        }

        ap.head1X = mStartX + ((1 - f) * deltaX + f * deltaY);
        ap.head1Y = mStartY + ((1 - f) * deltaY - f * deltaX);
        ap.head2X = mStartX + ((1 - f) * deltaX - f * deltaY);
        ap.head2Y = mStartY + ((1 - f) * deltaY + f * deltaX);

        return ap;
    }

    /**
     * Alpha is masked off, so the color is written as six RGB hex digits; for example, paint color
     * 0x80336699 gives #336699. The cap and join are the Paint enum names in lower case, which
     * gives round for the values set in setupDrawing. The stroke width is the unscaled
     * SVG_STROKE_WIDTH.
     */
    private String getSVGStyle() {
        String strokeColor = String.format(Locale.US, "#%06X", (0xFFFFFF & mDrawPaint.getColor()));

        String strokeLineCap = mDrawPaint.getStrokeCap().toString().toLowerCase();
        String strokeLineJoin = mDrawPaint.getStrokeJoin().toString().toLowerCase();

        return String.format(Locale.US,
                "stroke: %s; fill: none; stroke-linecap: %s; stroke-linejoin: %s; stroke-width: %f",
                strokeColor, strokeLineCap, strokeLineJoin, SVG_STROKE_WIDTH);
    }

    /**
     * Image pixels per view pixel, per axis. The value is only meaningful after layout, when
     * getWidth and getHeight are nonzero.
     */
    private float getHeightFactor() {
        return (float) mImageHeight / getHeight();
    }

    /**
     * Example: a 2000-pixel-wide image in a 1000-pixel-wide view gives 2.0, so a touch at x 300 is
     * written as 600.
     */
    private float getWidthFactor() {
        return (float) mImageWidth / getWidth();
    }

    /**
     * Position and size are the normalised bounds times the factors. For example, bounds 20,80 to
     * 50,120 with both factors 2 give x 40, y 160, width 60 and height 80. Height comes before
     * width in both the format and the arguments.
     */
    private String getRectSVG() {
        String svgFormat = "<rect x=\"%f\" y=\"%f\" height=\"%f\" width=\"%f\" style=\"%s\"/>";
        ShapeBounds sb = getShapeBounds();

        float wFactor = getWidthFactor();
        float hFactor = getHeightFactor();

        float x = sb.left * wFactor;
        float y = sb.top * hFactor;
        float height = (sb.bottom * hFactor) - (sb.top * hFactor);
        float width = (sb.right * wFactor) - (sb.left * wFactor);

        return String.format(Locale.US, svgFormat, x, y, height, width, getSVGStyle());
    }

    /**
     * Radii are half the bounds, scaled per axis, and the centre is the scaled top-left corner
     * plus the radii. With the same bounds and factors this gives rx 30, ry 40, cx 70 and cy 200.
     */
    private String getOvalSVG() {
        String svgFormat = "<ellipse cx=\"%f\" cy=\"%f\" rx=\"%f\" ry=\"%f\" style=\"%s\" />";
        ShapeBounds sb = getShapeBounds();

        float wFactor = getWidthFactor();
        float hFactor = getHeightFactor();

        float rx = ((sb.right - sb.left) / 2.0f) * wFactor;
        float ry = ((sb.bottom - sb.top) / 2.0f) * hFactor;
        float cx = (sb.left * wFactor) + rx;
        float cy = (sb.top * hFactor) + ry;

        return String.format(Locale.US, svgFormat, cx, cy, rx, ry, getSVGStyle());
    }

    /**
     * Writes the same strokes as the on-screen arrow: the shaft, the first head, a move back to
     * the tip and the second head, with every point scaled into image coordinates.
     */
    private String getArrowPathSVG() {
        StringBuilder pathData = new StringBuilder();

        float wFactor = getWidthFactor();
        float hFactor = getHeightFactor();

        pathData.append(String.format(Locale.US, "M%f,%f ", mStartX * wFactor, mStartY * hFactor));
        pathData.append(String.format(Locale.US, "L%f,%f ", mEndX * wFactor, mEndY * hFactor));

        ArrowPathValues ap = getArrowPathValues();
        pathData.append(String.format(Locale.US, "L%f,%f ", ap.head1X * wFactor, ap.head1Y * hFactor));
        pathData.append(String.format(Locale.US, "M%f,%f ", mEndX * wFactor, mEndY * hFactor));
        pathData.append(String.format(Locale.US, "L%f,%f ", ap.head2X * wFactor, ap.head2Y * hFactor));

        String pathSVGFormat = "<path d=\"%s\" style=\"%s\"/>";

        Log.d(TAG, "stroke cap: " + mDrawPaint.getStrokeCap().toString());
        Log.d(TAG, "stroke join: " + mDrawPaint.getStrokeJoin().toString());

        return String.format(Locale.US, pathSVGFormat, pathData, getSVGStyle());
    }

    /**
     * A single segment from the start point to the final point, scaled into image coordinates.
     */
    private String getLineSVG() {
        String svgFormat = "<line x1=\"%f\" y1=\"%f\" x2=\"%f\" y2=\"%f\" style=\"%s\" />";

        float wFactor = getWidthFactor();
        float hFactor = getHeightFactor();

        float x1 = mStartX * wFactor;
        float y1 = mStartY * hFactor;
        float x2 = mEndX * wFactor;
        float y2 = mEndY * hFactor;

        return String.format(Locale.US, svgFormat, x1, y1, x2, y2, getSVGStyle());
    }

    /**
     * Called after undo, redo, clear and each completed gesture.
     */
    public static interface DrawingViewListener {
        public abstract void OnDrawingChanged();
    }

    /**
     * Receives the choice made in the SVG error dialog: the negative button calls onRecreateSVG
     * and the positive button calls onCancelSVGError.
     */
    public interface SVGErrorListener {
        void onRecreateSVG();

        void onCancelSVGError();
    }

    /**
     * One drawn item: pathOrShape holds a Path when type is PATH and a ShapeDrawable when type is
     * SHAPE, and paintForPath is used only for paths. svg stays null until the gesture that
     * created the item ends with ACTION_UP.
     */
    public static class Annotation implements Serializable {
        final static int PATH = 0;
        final static int SHAPE = 1;

        private Object pathOrShape;
        private Paint paintForPath;
        private int type;
        private String svg;
    }

    /**
     * Edges as produced by getShapeBounds, with left no greater than right and top no greater than
     * bottom.
     */
    static class ShapeBounds {
        public float left;
        public float top;
        public float right;
        public float bottom;
    }

    /**
     * End points of the two arrowhead lines, in view coordinates.
     */
    private class ArrowPathValues {
        float head1X;
        float head1Y;
        float head2X;
        float head2Y;
    }
}
