package unnamed;

import com.iplay._3dpool3.Pool3;
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {
   public static Pool3 pool;
   private static Image tableImage;
   public static int countdown;
   public static Random random;
   public static int frameCount2;
   private static int hitIndex = -1;
   public int state = 0;
   private static short[] cueData;
   private static byte cushionCount;
   private static int aimOffset;
   private static int hitX;
   private static int hitY;
   private static byte cushionSelect = 0;
   private static int aimPower = 0;
   public static int gameMode;
   public static int currentKey;
   public static int currentPlayer;
   private static int aimAngle3;
   private static int camAngle;
   private static int camPan;
   private static int camZoom;
   private static int aimReady;
   private static int camX;
   private static int camY;
   private static int[][] balls;
   private static int currentFrame;
   private static short[][] frameData;
   private static int[] projected;
   private static int[] ballOrder;
   private static Graphics3D renderer3D;
   private static Figure ballFigure;
   private static FigureLayout ballFigureLayout;
   private static Effect3D ballEffect;
   private static Figure cueFigure;
   private static FigureLayout roomLayout;
   private static Effect3D cueEffect;
   private static Figure[] cushionFigures;
   private static FigureLayout cushionLayout;
   private static Effect3D cushionEffect;
   private static boolean[] cushionHidden;
   private static AffineTrans ballTransform;
   private static AffineTrans ballTransform2;
   private static AffineTrans ballTransform3;
   private static AffineTrans pocketTransform;
   private static AffineTrans cameraTransform;
   private static AffineTrans aimTransform;
   private static int camOffsetY;
   private static int camOffsetX;
   private static Figure bottleFigure;
   private static FigureLayout bottleLayout;
   private static Effect3D bottleEffect;
   private static boolean hasBottles;
   private static Effect3D playerEffect;
   private static FigureLayout playerLayout;
   private static Figure spotFigure;
   private static ActionTable ballActions;
   private static Figure ballAnimFigure;
   private static ActionTable cueActions;
   private static Figure cueAnimFigure;
   private static ActionTable pocketActions;
   private static Figure cueLongFigure;
   private static ActionTable cueLongActions;
   private static Figure restFigure;
   private static ActionTable restActions;
   private static int postureFrame;
   private static boolean cameraFollow;
   private static int cueSpeed;
   private static int hintMode;
   private static int originX2;
   private static int originY2;
   private static int originAngle;
   private static short[] postureScale;
   private static short[] postureLimit;
   private static int shotAngle;
   private static int hitCount;
   private static int[][] cushionBounds;

   // Decides for each cushion segment whether its top has to be drawn over the balls.
   private static void updateCushionTops() {
      try {
         int[] segment = new int[4];
         int segmentEnd = cushionCount << 2;
         // screenLine is the ballOrder array itself, so each visible segment overwrites
         // ballOrder[0..3] with its screen coordinates.
         int[] screenLine = ballOrder;
         int aimedSegment = -1;
         int aiming = 0;
         if((gameMode != 0 || gameMode == 0 && currentPlayer != 1)
               && (currentKey == 3 || currentKey == 4 || currentKey == 5 || currentKey == 10 || currentKey == 42 || currentKey == 8 || currentKey == 39 || currentKey == 40 || currentKey == 43)) {
            aiming = 1;
            int aimX = balls[0][0] + 600 * lookupSine(-aimAngle3);
            int aimY = balls[0][1] + 600 * lookupCosine(-aimAngle3);
            // The result is compared with the cueData offset (a multiple of 4), not the segment
            // number, so the segment the aim line reaches keeps showTop at 0.
            aimedSegment = traceAimLine(balls[0][0], balls[0][1], aimX, aimY, lookupSine(-aimAngle3), lookupCosine(-aimAngle3), -1, false);
         }

         for(int index = 0; index < segmentEnd; index += 4) {
            projectToScreen(cueData[index] << 16, cueData[index + 1] << 16, cueData[index + 2] << 16, cueData[index + 3] << 16, segment);
            screenLine[0] = segment[0];
            screenLine[1] = segment[1];
            screenLine[2] = segment[2];
            screenLine[3] = segment[3];
            // Segments with both ends past the same screen edge are skipped and keep the
            // cushionHidden value from the previous call.
            if((screenLine[0] >= 0 || screenLine[2] >= 0) && (screenLine[1] >= 0 || screenLine[3] >= 0) && (screenLine[0] < 240 || screenLine[2] < 240)
                  && (screenLine[1] < 320 || screenLine[3] < 320)) {
               int minY = Integer.MAX_VALUE;
               int maxY = Integer.MIN_VALUE;
               for(int k = 1; k < 4; k += 2) {
                  if(screenLine[k] < minY) {
                     minY = screenLine[k];
                  }
                  if(screenLine[k] > maxY) {
                     maxY = screenLine[k];
                  }
               }

               int showTop = 0;
               if(maxY > 160) {
                  int minX = Integer.MAX_VALUE;
                  int maxX = Integer.MIN_VALUE;
                  for(int k = 0; k < 4; k += 2) {
                     if(screenLine[k] < minX) {
                        minX = screenLine[k];
                     }
                     if(screenLine[k] > maxX) {
                        maxX = screenLine[k];
                     }
                  }

                  int width;
                  int slope;
                  if((width = maxX - minX) > 0) {
                     // Slope is 16.16 fixed point and never negative, since it comes from the
                     // min/max extents rather than endpoint order. A zero-width segment gets slope
                     // 0 instead of a division by zero.
                     slope = (int)(((long)maxY - minY << 16) / width);
                  } else {
                     slope = 0;
                  }

                  if(slope * 120 + (minY - (minX * slope >> 16)) > 148 && (aiming == 0 || aimedSegment != index)) {
                     showTop = 1;
                  }
               }

               // True here means drawCushionTops renders this segment's figure.
               cushionHidden[index >> 2] = showTop != 0;
            }
         }
      } catch (Exception e) {
         // An exception leaves cushionHidden partly updated for this frame.
         System.out.println("Error in updateCushionTops()..Mascotcapsule .. " + e);
      }
   }

   private static void setupBottles() {
      hasBottles = false;
      boolean found = false;

      // The scan stops at the first ball with 100, so only balls before it can set hasBottles.
      // Bottle assets load only when such a ball exists.
      for(int ball = 0; ball < 16; ++ball) {
         if(balls[ball][17] == 100) {
            found = true;
            break;
         }

         if(balls[ball][17] == 101) {
            hasBottles = true;
         }
      }

      if(found) {
         try {
            byte[] textureData = Distances.loadBytes("/bottle.bmp", 2104);
            bottleFigure = new Figure("/bottle.mbac");
            bottleFigure.setTexture(new Texture(textureData, true));
            bottleLayout = new FigureLayout();
            // Same perspective and screen centre as playerLayout.
            bottleLayout.setPerspective(1, 8000, 604);
            bottleLayout.setCenter(120, 160);
            bottleEffect = new Effect3D(null, 0, false, null);
         } catch (Exception e) {
            System.out.println("setupBottles..in mascotcapsule ...." + e);
         }
      }

   }

   // Writes an RGB palette as BGR0 entries right after the 54-byte BMP header.
   private static byte[] applyPalette(byte[] bitmap, byte[] palette) {
      byte[] entries = new byte[1024];
      int source = 0;

      for(int target = 0; target < 1024; target += 4) {
         entries[target] = palette[source + 2];
         entries[target + 1] = palette[source + 1];
         entries[target + 2] = palette[source];
         entries[target + 3] = 0;
         source += 3;
      }

      System.arraycopy(entries, 0, bitmap, 54, 1024);
      return bitmap;
   }

   private static void setupPlayer() {
      postureFrame = 0;
      cameraFollow = false;

      try {
         // One texture is shared by the normal cue, long cue and rest figures.
         Texture cueTexture = new Texture(Distances.loadBytes("/player_cue_texture.bmp", 2232), true);
         cueAnimFigure = new Figure("/player_cue_normal.mbac");
         cueAnimFigure.setTexture(cueTexture);
         pocketActions = new ActionTable("/player_cue_normal.mtra");
         cueLongFigure = new Figure("/player_cue_long.mbac");
         cueLongFigure.setTexture(cueTexture);
         cueLongActions = new ActionTable("/player_cue_long.mtra");
         restFigure = new Figure("/player_rest.mbac");
         restFigure.setTexture(cueTexture);
         restActions = new ActionTable("/player_rest.mtra");
         int bitmapSize = 0;
         String paletteName = null;
         int paletteSize = 0;
         String gender;
         String textureName;
         switch(PoolTable.venue) {
         case 1:
            if(gameMode == 0) {
               gender = "female";
               textureName = PoolTable.opponentIndex == 6 ? "/player_neworleans_female_boss.bmp" : "/player_neworleans_female.bmp";
            } else {
               gender = "male";
               textureName = "/player_neworleans_male.bmp";
            }
            break;
         case 2:
            if(gameMode == 0) {
               gender = "male";
               textureName = "/player_male.bmp";
               bitmapSize = 17464;
               if(PoolTable.opponentIndex == 6) {
                  paletteName = "/player_vegas_male_boss.act";
               } else {
                  paletteName = "/player_vegas_male.act";
               }
               paletteSize = 768;
            } else {
               gender = "female";
               textureName = "/player_vegas_female.bmp";
            }
            break;
         default:
            if(gameMode == 0) {
               gender = "male";
               if(PoolTable.opponentIndex == 6) {
                  textureName = "/player_male.bmp";
                  bitmapSize = 17464;
                  paletteName = "/player_chicago_male_boss.act";
                  paletteSize = 768;
               } else {
                  textureName = "/player_chicago_male.bmp";
               }
            } else {
               gender = "female";
               textureName = "/player_chicago_female.bmp";
            }
         }

         Texture playerTexture;
         // bitmapSize is nonzero only where paletteName is set, and there /player_male.bmp is
         // recoloured by a 768-byte palette.
         if(bitmapSize == 0) {
            playerTexture = new Texture(textureName, true);
         } else {
            byte[] palette = Distances.loadBytes(paletteName, paletteSize);
            byte[] bitmap = Distances.loadBytes(textureName, bitmapSize);
            byte[] coloured = applyPalette(bitmap, palette);
            playerTexture = new Texture(coloured, true);
         }

         // gender picks matching models and action tables. spotFigure and ballActions are the
         // torso, while ballAnimFigure and cueActions are the legs.
         spotFigure = new Figure("/player_" + gender + "_torso.mbac");
         spotFigure.setTexture(playerTexture);
         ballAnimFigure = new Figure("/player_" + gender + "_legs.mbac");
         ballAnimFigure.setTexture(playerTexture);
         playerLayout = new FigureLayout();
         playerLayout.setPerspective(1, 8000, 604);
         playerLayout.setCenter(120, 160);
         playerEffect = new Effect3D(null, 0, false, null);
         ballActions = new ActionTable("/player_" + gender + "_torso.mtra");
         cueActions = new ActionTable("/player_" + gender + "_legs.mtra");
      } catch (Exception e) {
         // A failure leaves the later figures null, and drawOpponent then fails inside its own
         // try.
         System.out.println("Error setupPlayer().. " + e);
      }

   }

   private static void updatePlayerAnimation() {
      if(cueSpeed >= 0) {
         // The clip is split into 160 units, so 3200 frames give a step of 20. Under 160 frames
         // the step is 0, postureFrame never moves and cueSpeed never returns to -1.
         int step = ballActions.getNumFrames(0) / 160;
         postureFrame += step;
         if(postureFrame > postureLimit[cueSpeed] * step) {
            cueSpeed = -1;
         }

      }
   }

   private static void placeOpponent(int shotType, int x, int y, int angle) {
      shotAngle = angle;
      // (angle + 2048) & 4095 is the half-turned angle on a 4096-step circle, e.g. 3000 gives 952.
      originAngle = angle + 2048 & 4095;
      originX2 = x;
      originY2 = y;
      selectShotAnimation(shotType);
   }

   private static void selectShotAnimation(int shotType) {
      if(shotType == 1) {
         hitCount = 0;

         // Counts obstacles behind the cue ball at the normal and the long cue distance.
         for(int pass = 0; pass < 2; ++pass) {
            int x;
            int y;
            if(pass == 0) {
               // Ball positions are 16.16, so this point is in whole units, 216 steps back along
               // shotAngle. Pass 1 uses 306.
               x = (balls[0][0] >> 16) - (216 * lookupSine(-shotAngle) >> 16);
               y = (balls[0][1] >> 16) - (216 * lookupCosine(-shotAngle) >> 16);
            } else {
               x = (balls[0][0] >> 16) - (306 * lookupSine(-shotAngle) >> 16);
               y = (balls[0][1] >> 16) - (306 * lookupCosine(-shotAngle) >> 16);
            }

            x -= 34;
            y -= 21;

            // cushionBounds[cushionSelect] holds two rectangles as x, y, width, height at offsets
            // 0 and 4. A rectangle with x 0 is ignored. The test is an overlap with a 68 by 42 box
            // centred on the point.
            for(int k = 0; k < 8; k += 4) {
               if(cushionBounds[cushionSelect][k] != 0 && x < cushionBounds[cushionSelect][k] + cushionBounds[cushionSelect][k + 2] && x + 68 > cushionBounds[cushionSelect][k]
                     && y < cushionBounds[cushionSelect][k + 1] + cushionBounds[cushionSelect][k + 3] && y + 42 > cushionBounds[cushionSelect][k + 1]) {
                  ++hitCount;
                  break;
               }
            }

            // The second pass runs only if the first found an obstacle, so hitCount ends at 0, 1
            // or 2.
            if(hitCount == 0) {
               break;
            }
         }
      }

      // hitCount is recomputed only for shotType 1, so shotType 2 uses whatever an earlier call
      // left. For type 1, hits 0, 1, 2 give cueSpeed 1, 3, 5. For type 2 they give 2, 4, 6, and
      // any other type gives 0.
      switch(shotType) {
      case 1:
         switch(hitCount) {
         case 1:
            cueSpeed = 3;
            break;
         case 2:
            cueSpeed = 5;
            break;
         default:
            cueSpeed = 1;
         }
         break;
      case 2:
         switch(hitCount) {
         case 1:
            cueSpeed = 4;
            break;
         case 2:
            cueSpeed = 6;
            break;
         default:
            cueSpeed = 2;
         }
         break;
      default:
         cueSpeed = 0;
      }

      cameraFollow = true;
      hintMode = cueSpeed;
      // cueSpeed indexes postureScale and postureLimit, so both need at least 7 entries. The clip
      // starts postureScale[cueSpeed] units in.
      postureFrame = postureScale[cueSpeed] * (ballActions.getNumFrames(0) / 160);
   }

   private static void draw3DModel(Graphics graphics, int tilt, int rotation, int x, int y) {
      if(cameraFollow) {
         graphics.setClip(0, 0, 240, 320);
         // The upper body is drawn only when hintMode is 0, while the legs are always drawn. Both
         // are drawn before the ball figure, which lands on top.
         if(hintMode == 0) {
            drawOpponent(graphics, camAngle, camPan, camX, camY, true);
         }

         drawOpponent(graphics, camAngle, camPan, camX, camY, false);
      }

      try {
         // x is offset by camOffsetY and y by camOffsetX, as in drawCushionTops.
         int offsetY = y - camOffsetX;
         setCueTransform(tilt, rotation, x - camOffsetY, offsetY, 0);
         ballFigureLayout.setAffineTrans(ballTransform);
         renderer3D.bind(graphics);
         renderer3D.renderFigure(ballFigure, 0, 0, ballFigureLayout, ballEffect);
         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: error in draw3DModel().. poly_mascot.pjava .. ");
      } finally {
         // release runs even if bind or rendering threw.
         renderer3D.release(graphics);
      }

   }

   private static void draw3DRoom(Graphics graphics, int tilt, int rotation, int x, int y) {
      try {
         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
         setCueTransform(tilt, rotation, x, y, 0);
         roomLayout.setAffineTrans(ballTransform);
         renderer3D.bind(graphics);
         renderer3D.renderFigure(cueFigure, 0, 0, roomLayout, cueEffect);
         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: error in draw3DRoom().. poly_mascot.pjava .. ");
      } finally {
         renderer3D.release(graphics);
      }

   }

   private static void drawBottle(Graphics graphics, int tilt, int rotation, int x, int y, int bottle) {
      if(aimReady != 0 || !hasBottles) {
         try {
            // frameData[currentFrame] holds three values per bottle, the first two being its x and
            // y. z 10 lifts the model.
            setCueTransform(tilt, rotation, x - frameData[currentFrame][bottle * 3 + 0], y - frameData[currentFrame][bottle * 3 + 1], 10);
            bottleLayout.setAffineTrans(ballTransform);
            renderer3D.bind(graphics);
            renderer3D.renderFigure(bottleFigure, 0, 0, bottleLayout, bottleEffect);
            renderer3D.flush();
         } catch (Exception e) {
            System.out.println("sph: error in drawBottle().. poly_mascot.pjava .. ");
         } finally {
            renderer3D.release(graphics);
         }

      }
   }

   private static void drawCushionTops(Graphics graphics, int tilt, int rotation, int x, int y) {
      try {
         int offsetY = y - camOffsetX;
         setCueTransform(tilt, rotation, x - camOffsetY, offsetY, 0);
         cushionLayout.setAffineTrans(ballTransform);
         renderer3D.bind(graphics);

         // Only segments flagged by updateCushionTops are drawn.
         for(int cushion = 0; cushion < cushionCount; ++cushion) {
            if(cushionHidden[cushion]) {
               renderer3D.renderFigure(cushionFigures[cushion], 0, 0, cushionLayout, cushionEffect);
            }
         }

         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: Error in drawCushionTops().. poly_mascot.pjava");
      } finally {
         renderer3D.release(graphics);
      }

   }

   /**
    * Builds ballTransform = camera * rotX(tilt) * rotZ(rotation) * aimTransform * rotX(2048). Here
    * 4096 is 1.0 and 2048 a half turn. All the AffineTrans objects are shared scratch, so the
    * result must be set on a layout before the next call.
    */
   private static void setCueTransform(int tilt, int rotation, int x, int y, int z) {
      int shiftedX = x + (aimPower * (lookupCosine(rotation + 1024) >> 2) >> 14);
      int shiftedY = y + (aimPower * (lookupSine(rotation + 1024) >> 2) >> 14);
      // Translations are doubled.
      aimTransform.set(4096, 0, 0, -shiftedX << 1, 0, 4096, 0, shiftedY << 1, 0, 0, 4096, z);
      cameraTransform.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZoom >> 13);
      ballTransform2.setIdentity();
      ballTransform3.setIdentity();
      pocketTransform.setIdentity();
      ballTransform2.rotationX(2048);
      ballTransform3.rotationX(tilt & 4095);
      pocketTransform.rotationZ(rotation & 4095);
      ballTransform.mul(ballTransform3, pocketTransform);
      ballTransform2.mul(aimTransform, ballTransform2);
      ballTransform3.mul(ballTransform, ballTransform2);
      ballTransform.mul(cameraTransform, ballTransform3);
   }

   // Projects a table line into screen space, clipping it at the near plane.
   private static void projectToScreen(int x1, int y1, int x2, int y2, int[] out) {
      int behind = 0;
      int sinTilt = lookupSine(camAngle) >> 8;
      int cosTilt = lookupCosine(camAngle) >> 8;
      int sinPan = lookupSine(camPan) >> 2;
      int cosPan = lookupCosine(camPan) >> 2;
      // This aimPower eye shift along camPan + 1024 must match the one in setCueTransform, or the
      // projected lines drift away from the rendered figures.
      int eyeX = camX + (aimPower * (lookupCosine(camPan + 1024) >> 2) >> 14);
      int eyeY = camY + (aimPower * (lookupSine(camPan + 1024) >> 2) >> 14);
      // Inputs are 16.16. Adding 32768 before the shift rounds to the nearest whole unit.
      int dx1 = (x1 + 32768 >> 16) - eyeX;
      int dy1 = (y1 + 32768 >> 16) - eyeY;
      int depth1 = dx1 * sinPan - dy1 * cosPan >> 8;
      projected[2] = depth1 * sinTilt + camZoom >> 7;
      projected[0] = dx1 * cosPan + dy1 * sinPan >> 7;
      projected[1] = depth1 * cosTilt >> 7;
      // Depth 4096 or less is at or behind the near plane. Bit 1 marks the first endpoint and bit
      // 2 the second.
      if(projected[2] <= 4096) {
         behind = 1;
      }

      int dx2 = (x2 + 32768 >> 16) - eyeX;
      int dy2 = (y2 + 32768 >> 16) - eyeY;
      int depth2 = dx2 * sinPan - dy2 * cosPan >> 8;
      projected[5] = depth2 * sinTilt + camZoom >> 7;
      projected[3] = dx2 * cosPan + dy2 * sinPan >> 7;
      projected[4] = depth2 * cosTilt >> 7;
      if(projected[5] <= 4096) {
         behind |= 2;
      }

      switch(behind) {
      default:
         // Focal length 240 and centre (120, 160) fit the 240x320 screen.
         out[0] = projected[0] * 240 / projected[2] + 120;
         out[1] = projected[1] * 240 / projected[2] + 160;
         out[2] = projected[3] * 240 / projected[5] + 120;
         out[3] = projected[4] * 240 / projected[5] + 160;
         break;
      // Only the first point is behind, so span is negative and never zero. The point is moved
      // along the line to depth 4096 and projected there.
      case 1: {
         int span = projected[2] - projected[5];
         out[0] = (projected[0] + (4096 - projected[2]) * (projected[0] - projected[3]) / span) * 240 / 4096 + 120;
         out[1] = (projected[1] + (4096 - projected[2]) * (projected[1] - projected[4]) / span) * 240 / 4096 + 160;
         out[2] = projected[3] * 240 / projected[5] + 120;
         out[3] = projected[4] * 240 / projected[5] + 160;
         break;
      }
      case 2: {
         int span = projected[5] - projected[2];
         out[0] = projected[0] * 240 / projected[2] + 120;
         out[1] = projected[1] * 240 / projected[2] + 160;
         out[2] = (projected[3] + (4096 - projected[5]) * (projected[3] - projected[0]) / span) * 240 / 4096 + 120;
         out[3] = (projected[4] + (4096 - projected[5]) * (projected[4] - projected[1]) / span) * 240 / 4096 + 160;
         break;
      }
      // With both points behind, out holds 0, 0 and the second point's camera-relative offsets,
      // not screen coordinates.
      case 3:
         out[0] = 0;
         out[1] = 0;
         out[2] = dx2;
         out[3] = dy2;
      }

   }

   /**
    * Same chain as setCueTransform, but rotated by rotation - originAngle and translated from
    * where placeOpponent put the player. The upper body is raised 8 along z.
    */
   private static void drawOpponent(Graphics graphics, int tilt, int rotation, int x, int y, boolean upperBody) {
      if(cameraFollow) {
         try {
            int offsetX = x - originX2;
            int offsetY = y - originY2;
            if(upperBody) {
               aimTransform.set(4096, 0, 0, -offsetX << 1, 0, 4096, 0, offsetY << 1, 0, 0, 4096, 8);
            } else {
               aimTransform.set(4096, 0, 0, -offsetX << 1, 0, 4096, 0, offsetY << 1, 0, 0, 4096, 0);
            }

            cameraTransform.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZoom >> 13);
            ballTransform2.setIdentity();
            ballTransform3.setIdentity();
            pocketTransform.setIdentity();
            ballTransform2.rotationX(2048);
            ballTransform3.rotationX(tilt & 4095);
            pocketTransform.rotationZ(rotation - originAngle & 4095);
            ballTransform.mul(ballTransform3, pocketTransform);
            ballTransform2.mul(aimTransform, ballTransform2);
            ballTransform3.mul(ballTransform, ballTransform2);
            ballTransform.mul(cameraTransform, ballTransform3);
            renderer3D.bind(graphics);
            playerLayout.setAffineTrans(ballTransform);
            if(upperBody) {
               spotFigure.setPosture(ballActions, 0, postureFrame);
               renderer3D.renderFigure(spotFigure, 0, 0, playerLayout, playerEffect);
               // cueSpeed 5 and 6 come from two obstacle hits in selectShotAnimation and use the
               // long cue.
               if(cueSpeed == 5 || cueSpeed == 6) {
                  cueLongFigure.setPosture(cueLongActions, 0, postureFrame);
                  renderer3D.renderFigure(cueLongFigure, 0, 0, playerLayout, playerEffect);
                  int step = ballActions.getNumFrames(0) / 160;
                  // The rest is drawn at once for cueSpeed 6. For cueSpeed 5 it appears only past
                  // 143 of the 160 units, e.g. past frame 2860 when step is 20.
                  if(cueSpeed != 5 || postureFrame > 143 * step) {
                     restFigure.setPosture(restActions, 0, postureFrame);
                     renderer3D.renderFigure(restFigure, 0, 0, playerLayout, playerEffect);
                  }
               } else {
                  cueAnimFigure.setPosture(pocketActions, 0, postureFrame);
                  renderer3D.renderFigure(cueAnimFigure, 0, 0, playerLayout, playerEffect);
               }
            } else {
               ballAnimFigure.setPosture(cueActions, 0, postureFrame);
               renderer3D.renderFigure(ballAnimFigure, 0, 0, playerLayout, playerEffect);
            }

            renderer3D.flush();
         } catch (Exception e) {
            System.out.println("sph: error in drawOpponent().. poly_mascot.pjava .. ");
         } finally {
            renderer3D.release(graphics);
         }

      }
   }
}
