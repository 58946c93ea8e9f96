/*
 * Renders the widget's pieces as ARGB bitmaps: text rows, line icons, list and day headers, task
 * rows, time columns, empty states, paragraphs and the assistant header. It also formats numbers
 * and timers with locale digits. Most builders allocate through bitmap(), which converts layout
 * units to pixels, then place text with text(). Callers pass x positions in right-to-left
 * coordinates, and text() mirrors them when L.en() is true. Icons are drawn on a 24-unit grid and
 * reused inside hot(), done() and the empty states.
 */
package ir.teldelor.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;

final class WidgetArtwork {
 // Drawing scale for widget artwork relative to layout units.
 static final int SCALE = 2;

 // Cap the largest bitmap that drawing code may create.
 static Bitmap bitmap(int width,int height){
  // Each side is doubled and clamped to 1..1200 pixels. For example, width 700 gives 1400, which
  // becomes 1200, and width 0 or below gives 1.
  return Bitmap.createBitmap(Math.max(1,Math.min(1200,width*SCALE)),Math.max(1,Math.min(1200,height*SCALE)),Bitmap.Config.ARGB_8888);
 }

 // Draw one localized text row into an already-sized slot.
 static void text(Context context,Canvas canvas,String value,int color,float x,float y,int width,int height,float sp,boolean bold,boolean center){
  // Zero or negative slots draw nothing, so callers can pass derived widths such as side-24
  // without checking them first.
  if(width<=0||height<=0)return;
  // Mirrors the slot for English. On a 400-pixel canvas, x 16 with width 100 moves to x 284.
  if(L.en())x=canvas.getWidth()-x-width;
  TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
  paint.setTypeface(PhoneText.face(context,bold));paint.setColor(color);
  float fontScale=context.getResources().getConfiguration().fontScale;
  // The size follows the system font scale but is capped at 72% of the slot height, so a 96-pixel
  // row never gets text larger than about 69 pixels.
  paint.setTextSize(Math.min(sp*fontScale,height*.72f));
  // The text is one line, ellipsized at the end to the slot width. Non-English text takes its
  // direction from its first strong character and falls back to right-to-left.
  StaticLayout layout=StaticLayout.Builder.obtain(value,0,value.length(),paint,width).setAlignment(center?Layout.Alignment.ALIGN_CENTER:Layout.Alignment.ALIGN_NORMAL).setTextDirection(L.en()?TextDirectionHeuristics.LTR:TextDirectionHeuristics.FIRSTSTRONG_RTL).setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(width).setMaxLines(1).setIncludePad(false).build();
  canvas.save();
  canvas.clipRect(x,y,x+width,y+height);
  // Centers the layout vertically. A 40-pixel layout in a 96-pixel slot starts 28 pixels down.
  canvas.translate(x,y+(height-layout.getHeight())/2f);
  layout.draw(canvas);
  // Restoring drops the clip and translation, so the next text() call on the same canvas starts
  // from the untouched matrix.
  canvas.restore();
 }

 // Draw one scaled text label into a new transparent bitmap.
 static Bitmap label(Context context,String value,int color,int width,int height,float sp,boolean bold,boolean center){
  Bitmap bitmap=bitmap(width,height);
  // The slot is the whole scaled bitmap, so sp is doubled here to match SCALE. text() still
  // multiplies by fontScale and applies its height cap.
  text(context,new Canvas(bitmap),value,color,0,0,bitmap.getWidth(),bitmap.getHeight(),sp*SCALE,bold,center);
  return bitmap;
 }

 // Draw one line icon at its requested exact size.
 static Bitmap icon(int size,int color,String name){
  // Unlike bitmap(), size is used as given, with no SCALE or clamp.
  Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
  Canvas canvas=new Canvas(bitmap);
  // A 48-pixel icon scales by 2, so the 1.8 stroke becomes 3.6 pixels.
  float scale=size/24f;
  canvas.scale(scale,scale);
  Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  paint.setColor(color);paint.setStrokeWidth(1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStyle(Paint.Style.STROKE);
  if(name.equals("mic")){
   canvas.drawRoundRect(9,3,15,14,3,3,paint);canvas.drawArc(5,4,19,19,0,180,false,paint);canvas.drawLine(5,11,5,12,paint);canvas.drawLine(19,11,19,12,paint);canvas.drawLine(12,19,12,22,paint);canvas.drawLine(8,22,16,22,paint);
  }else if(name.equals("pause")){
   canvas.drawLine(8,5,8,19,paint);canvas.drawLine(16,5,16,19,paint);
  }else if(name.equals("play")){
   // Play and stop switch the paint to fill. The paint is created per call, so the style does not
   // carry over to other icons.
   Path path=new Path();path.moveTo(8,5);path.lineTo(19,12);path.lineTo(8,19);path.close();paint.setStyle(Paint.Style.FILL);canvas.drawPath(path,paint);
  }else if(name.equals("stop")){
   paint.setStyle(Paint.Style.FILL);canvas.drawRoundRect(5,5,19,19,3,3,paint);
  }else if(name.equals("calendar")){
   canvas.drawRoundRect(4,5,20,21,3,3,paint);canvas.drawLine(4,10,20,10,paint);canvas.drawLine(8,3,8,7,paint);canvas.drawLine(16,3,16,7,paint);canvas.drawLine(9,15,11,17,paint);canvas.drawLine(11,17,16,13,paint);
  }else if(name.equals("close")){
   canvas.drawLine(6,6,18,18,paint);canvas.drawLine(18,6,6,18,paint);
  }else if(name.equals("up")||name.equals("down")){
   // Draws one chevron: "up" puts the apex at y 9 with both ends at y 15, and "down" swaps those
   // values.
   boolean up=name.equals("up");canvas.drawLine(6,up?15:9,12,up?9:15,paint);canvas.drawLine(12,up?9:15,18,up?15:9,paint);
  }else if(name.equals("circle")){
   canvas.drawCircle(12,12,8,paint);
  }else if(name.equals("checkmark")){
   canvas.drawLine(5,12,10,17,paint);canvas.drawLine(10,17,19,7,paint);
  }else if(name.equals("undo")||name.equals("retry")){
   canvas.drawArc(5,5,20,20,-140,285,false,paint);canvas.drawLine(4,4,4,11,paint);canvas.drawLine(4,11,11,11,paint);
  }else{
   // Any unknown name falls back to a rounded square outline.
   canvas.drawRoundRect(4,4,20,20,4,4,paint);
  }
  return bitmap;
 }

 // Compose the task list title and its count label in one image.
 static Bitmap header(Context context,WidgetTheme theme,int width,int tasks){
  // A height of 48 units becomes 96 pixels. w and h are pixels, while width stays in layout units
  // for the breakpoints below.
  Bitmap bitmap=bitmap(width,48);Canvas canvas=new Canvas(bitmap);int w=bitmap.getWidth(),h=bitmap.getHeight();
  String date=digits(tasks),caption=L.t("کارهات");
  // side is the pixel x where the title slot begins: 160 at width 200 or more, 80 from 140, and
  // otherwise 16 with no count label. At width 150, the count gets a 56-pixel slot.
  int side=width>=200?160:width>=140?80:16;
  text(context,canvas,caption,theme.fg,side,0,w-side-16,h,30,true,false);
  if(width>=140){
   // Only the widest layout adds a localized prefix, and a zero count shows the prefix word alone.
   if(width>=200)date=tasks==0?L.t("امروز"):L.t("امروز – ")+date;
   text(context,canvas,date,theme.muted,16,0,side-24,h,23,false,true);
  }
  return bitmap;
 }

 // Compose one task title with its date and time rendered together.
 static Bitmap task(Context context,WidgetTheme theme,String title,String meta,int width){
  // The meta column takes 112 pixels only when meta is non-empty and width is at least 150.
  // Otherwise the title spans the whole row.
  Bitmap bitmap=bitmap(width,48);Canvas canvas=new Canvas(bitmap);int side=!meta.isEmpty()&&width>=150?112:0;
  text(context,canvas,title,theme.fg,side,0,bitmap.getWidth()-side,bitmap.getHeight(),26,false,false);
  // Splitting with limit 2 cuts only at the first newline, so any later newlines stay in the
  // second row.
  if(side>0){String[] rows=meta.split("\\n",2);
   if(rows.length==2){
    // The two 40-pixel rows start at y 8 and y 48 inside the 96-pixel height.
    text(context,canvas,digits(rows[0]),theme.muted,0,8,side-12,40,21,false,true);
    text(context,canvas,digits(rows[1]),theme.muted,0,48,side-12,40,20,false,true);
   }else text(context,canvas,digits(meta),theme.muted,0,0,side-12,bitmap.getHeight(),22,false,true);
  }
  return bitmap;
 }

 // Produce the selected shape, accent and glyph for one item.
 static Bitmap hot(int size,WidgetTheme theme,String kind){
  Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  paint.setColor(theme.acc);
  // Pro themes fill a circle; other themes fill the whole square.
  if(theme.pro)canvas.drawCircle(size/2f,size/2f,size/2f,paint);else canvas.drawRect(0,0,size,size,paint);
  // The glyph is half the size and centered. Size 48 gives a 24-pixel glyph offset by 12.
  int art=Math.round(size*.5f);Bitmap glyph=icon(art,theme.onAcc,kind);float p=(size-art)/2f;canvas.drawBitmap(glyph,p,p,null);
  return bitmap;
 }

 // Produce the completed item rendition from the selected theme.
 static Bitmap done(int size,WidgetTheme theme){
  Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  // pad is 4 units of the 24-unit grid, so size 48 insets the shape by 8 pixels.
  paint.setColor(theme.pro?theme.acc:theme.fg);float pad=4f*size/24f;
  if(theme.pro)canvas.drawCircle(size/2f,size/2f,size/2f-pad,paint);else canvas.drawRect(pad,pad,size-pad,size-pad,paint);
  // The checkmark uses onAcc over the accent fill, or bg over the fg fill, so it contrasts with
  // the shape beneath it.
  int art=Math.round(size*.6f);Bitmap glyph=icon(art,theme.pro?theme.onAcc:theme.bg,"checkmark");float p=(size-art)/2f;canvas.drawBitmap(glyph,p,p,null);
  return bitmap;
 }

 // Compose the title, daily summary and progress segments together.
 static Bitmap todayHeader(Context context,WidgetTheme theme,int width,int done,int total){
  Bitmap bitmap=bitmap(width,48);Canvas canvas=new Canvas(bitmap);int w=bitmap.getWidth(),h=bitmap.getHeight();
  // A 150-pixel summary column appears only when there are tasks and width is at least 150.
  int progress=total>0&&width>=150?150:0;
  // The text uses the top h-22 pixels, leaving the bottom strip for the bars drawn at h-12.
  text(context,canvas,L.t("امروز"),theme.fg,progress,0,w-progress-8,h-22,30,true,false);
  if(progress>0)text(context,canvas,digits(done)+L.t(" از ")+digits(total),theme.muted,8,0,progress-8,h-22,22,false,true);
  // The bar count is total clamped to 1..12, with 6-pixel gaps inside w-16. For w 400 and 4 tasks,
  // each bar is (384-18)/4 = 91.5 pixels.
  int bars=Math.max(1,Math.min(12,total)),y=h-12;float barWidth=(w-16-6f*(bars-1))/bars;Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  // complete scales done to the bar count. For example, 3 of 20 with 12 bars rounds 1.8 to 2.
  // English fills bars from the left, otherwise from the right, and done above total makes every
  // bar active.
  for(int i=0;i<bars;i++){int complete=total>0?Math.round((float)(done*bars)/Math.max(1,total)):0;boolean active=total>0&&(L.en()?i<complete:i>=bars-complete);paint.setColor(active?(theme.pro?theme.acc:theme.fg):(theme.light?0x22000000:0x33ffffff));float left=8+i*(barWidth+6f);
   if(theme.pro)canvas.drawRoundRect(left,y,left+barWidth,y+8,4,4,paint);else canvas.drawRect(left,y,left+barWidth,y+8,paint);}
  return bitmap;
 }

 // Render one task time, highlighted when current.
 static Bitmap taskMeta(Context context,WidgetTheme theme,String time,boolean current){
  // 44 by 48 units gives an 88 by 96 pixel bitmap, which the fixed slot sizes match. A current
  // time gets the accent color and bold on its first row only.
  Bitmap bitmap=bitmap(44,48);Canvas canvas=new Canvas(bitmap);int color=current?theme.acc:theme.muted;String[] rows=time.split("\\n",2);
  if(rows.length==2){text(context,canvas,digits(rows[0]),color,0,8,88,36,21,current,true);text(context,canvas,digits(rows[1]),theme.muted,0,48,88,36,20,false,true);}
  else text(context,canvas,digits(time),color,0,0,88,96,21,current,true);
  return bitmap;
 }

 // Render one ordinary task time.
 static Bitmap taskMeta(Context context,WidgetTheme theme,String time){
  // Same layout as the overload above, but always muted and never bold.
  Bitmap bitmap=bitmap(44,48);Canvas canvas=new Canvas(bitmap);
  String[] rows=time.split("\\n",2);int color=theme.muted;
  if(rows.length==2){text(context,canvas,digits(rows[0]),color,0,8,88,36,21,false,true);text(context,canvas,digits(rows[1]),theme.muted,0,48,88,36,20,false,true);}
  else text(context,canvas,digits(time),color,0,0,88,96,21,false,true);
  return bitmap;
 }

 // Keep an empty day's label centered when the row has height, and stable otherwise.
 static Bitmap empty(Context context,WidgetTheme theme,int width,int height,boolean today){
  // The height is raised to at least 48 units. From 100 units up, an unscaled 64-pixel calendar
  // icon is centered horizontally, with its top 72 pixels above the middle but no higher than 4.
  Bitmap bitmap=bitmap(width,Math.max(48,height));Canvas canvas=new Canvas(bitmap);int w=bitmap.getWidth();int h=bitmap.getHeight();boolean tall=height>=100;if(tall)canvas.drawBitmap(icon(64,theme.art,"calendar"),(w-64)/2f,Math.max(4,h/2f-72),null);
  // Tall rows put a 64-pixel label slot starting at the middle; short rows center the label over
  // the full height.
  text(context,canvas,L.t(today?"برای امروز کاری باقی نمانده.":"فکرهات را باز کن"),theme.muted,8,tall?h/2f:0,w-16,tall?64:h,26,false,true);return bitmap;}
 /**
  * Uses the same layout as empty(), but with caller text and no minimum height.
  */
 static Bitmap emptyPage(Context context,WidgetTheme theme,int width,int height,String text){Bitmap bitmap=bitmap(width,height);Canvas canvas=new Canvas(bitmap);int w=bitmap.getWidth();int h=bitmap.getHeight();boolean tall=height>=100;if(tall)canvas.drawBitmap(icon(64,theme.art,"calendar"),(w-64)/2f,Math.max(4,h/2f-72),null);text(context,canvas,text,theme.muted,8,tall?h/2f:0,w-16,tall?64:h,26,false,true);return bitmap;}

 // Draw a multi-line paragraph, ellipsized to fit its area.
 static Bitmap paragraph(Context context,String value,int color,int width,int height,float sp){
  Bitmap bitmap=bitmap(width,height);Canvas canvas=new Canvas(bitmap);TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
  // The line count is how many rows of 1.4 times the text size fit the bitmap, with at least one.
  // A 200-pixel bitmap with 28-pixel text allows 5 lines. Unlike text(), the size is not capped by
  // height.
  paint.setTypeface(PhoneText.face(context,false));paint.setColor(color);paint.setTextSize(sp*SCALE*context.getResources().getConfiguration().fontScale);int lines=Math.max(1,(int)(bitmap.getHeight()/(paint.getTextSize()*1.4f)));
  StaticLayout layout=StaticLayout.Builder.obtain(value,0,value.length(),paint,bitmap.getWidth()).setAlignment(Layout.Alignment.ALIGN_NORMAL).setTextDirection(L.en()?TextDirectionHeuristics.LTR:TextDirectionHeuristics.FIRSTSTRONG_RTL).setIncludePad(false).setLineSpacing(0,1.35f).setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(bitmap.getWidth()).setMaxLines(lines).build();
  // The clip keeps any overhanging last line inside the bitmap.
  canvas.save();canvas.clipRect(0,0,bitmap.getWidth(),bitmap.getHeight());layout.draw(canvas);canvas.restore();
  return bitmap;
 }

 // Draw the assistant badge with its waveform bars and title.
 static Bitmap hatiHeader(Context context,WidgetTheme theme,int width){
  // The 72-pixel badge sits 6 pixels from the left for English and from the right otherwise. It is
  // vertically centered at top 12 in the 96-pixel height.
  Bitmap bitmap=bitmap(width,48);Canvas canvas=new Canvas(bitmap);int badge=72,rawLeft=L.en()?6:bitmap.getWidth()-badge-6,left=rawLeft,top=(bitmap.getHeight()-badge)/2;
  Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  if(theme.pro){
   // The gradient's center is offset toward the badge's upper left, with a radius of the full
   // badge width.
   paint.setShader(new RadialGradient(left+badge*.35f,top+badge*.3f,badge,new int[]{0xffffd6c4,0xffc9b8ff,0xff9fc2ff},new float[]{0,.6f,1},Shader.TileMode.CLAMP));canvas.drawCircle(left+badge/2f,top+badge/2f,badge/2f,paint);
  }else{paint.setColor(theme.fg);canvas.drawRect(left,top,left+badge,top+badge,paint);}
  // Draws five vertical bars 10 pixels apart, with index 2 on the badge center and heights
  // symmetric from 12 to 34 pixels.
  Paint bar=new Paint(Paint.ANTI_ALIAS_FLAG);bar.setColor(theme.pro?0xff2a2420:theme.bg);bar.setStrokeWidth(5);bar.setStrokeCap(Paint.Cap.ROUND);int[] bars={12,22,34,22,12};float cx=left+badge/2f,cy=top+badge/2f;for(int i=0;i<bars.length;i++){float x=cx+(i-2)*10;float h=bars[i]/2f;canvas.drawLine(x,cy-h,x,cy+h,bar);}
  // x 0 is mirrored by text() for English, so the title always lands on the side opposite the
  // badge.
  text(context,canvas,L.t("هاتی"),theme.fg,0,0,bitmap.getWidth()-badge-24,bitmap.getHeight(),29,true,false);return bitmap;
 }
 static String digits(int value){return digits(String.valueOf(value));}
 /**
  * English returns the input unchanged. Otherwise each ASCII digit shifts into the Unicode digits
  * starting at U+06F0, and other characters pass through, so "12:05" keeps its colon.
  */
 static String digits(String value){if(L.en())return value;StringBuilder output=new StringBuilder();for(char item:value.toCharArray())output.append((item>='0'&&item<='9')?(char)(0x6f0+item-'0'):item);return output.toString();}

 // Format a duration in milliseconds as a timer string.
 static String timer(long milliseconds){long seconds=Math.max(0,milliseconds)/1000;return digits(seconds>=3600?String.format(Locale.US,"%d:%02d:%02d",seconds/3600,seconds/60%60,seconds%60):String.format(Locale.US,"%02d:%02d",seconds/60,seconds%60));}
}
