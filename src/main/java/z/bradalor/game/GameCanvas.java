package z.bradalor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bradalor.audio.AudioHub;
import bradalor.audio.MathUtil;
import bradalor.audio.MidiPlayer;
import bradalor.audio.MultiTapInput;
import bradalor.audio.ResourceLoader;
import bradalor.sprite.BitmapFont;
import bradalor.sprite.SpriteSet;

/**
 * Main game canvas: intro screens, menus, level loading, triggers and effects,
 * dialog boxes, the gesture and action minigames and the main loop.
 */
public final class GameCanvas extends Canvas {

    // Number of extra ints each condition/effect type reads from the level file.
    private static int[] CONDITION_ARG_COUNTS = { 0, 4, 4, 1, 3, 2, 2, 2, 1, 0, 0 };
    private static int[] EFFECT_ARG_COUNTS = { 0, 1, 1, 4, 5, 2, 1, 1, 3, 1,
            3, 2, 2, 0, 2, 2, 3, 3, 3, 1, 1, 1, 1, 3, 0, 0, 1, 0, 1, 1, 2, 1, 1 };

    public static Dialog overlay = null;
    private static Dialog spareDialog = null;
    public static Dialog messageBox = null;
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 208;
    public static byte gameState = 0;
    private static byte menuState = 0;
    private static byte subState = 0;
    private static int[][][] triggerConditions;
    private static int[][][] triggerEffects;
    private static boolean[] triggerEnabled;
    private static int transitionKind = 0;
    private static long transitionSpan = 800L;
    private static long transitionSpan2 = 800L;
    private static int transitionPhase;
    private static int transitionX;
    private static int transitionY;
    private static int transitionRight;
    private static int transitionBottom;
    private static int transitionCenterX;
    private static int transitionCenterY;
    private static long transitionStart;
    private static boolean transitionBlocking;
    private static int[] propertyValues;
    private static boolean[] itemOwned;
    private static short[] ownedItemIds;
    // Item picked from the inventory menu (-1 = none)
    private static int pickedItem = -1;
    private static int popularity;
    private static int detention;
    private int triggerPlayerX;
    private int triggerPlayerY;
    private int triggerIndex;
    private int effectIndex;
    private static int currentEffectType = 0;
    // True while an effect waits (dialog, timer, camera...) before the next one runs
    private static boolean effectBlocking;
    private long waitUntil;
    private static boolean actionHint;
    private static int lastItemId;
    private static int bannerHeight;
    private static int bannerFullHeight;
    private static int objectiveIndex = -1;
    public static int textScroll = 0;
    public static boolean resumePending = false;
    private static long splashStart;
    private static Image studioLogo;
    private static Image gameLogo;
    private static Image splashImage;
    private static SpriteSet backdropSprite;
    private static long introTime;
    private static int introStep = 0;

    public static String[] langStrings;
    private static String[] levelStrings;

    public static BitmapFont bigFont;
    private static BitmapFont smallFontBold;
    private static BitmapFont smallFontWhite;
    private static long lastFlashTime;

    private static SpriteSet mc1Sprite;
    public static SpriteSet uiSprite;
    private static SpriteSet emoteSprite;
    private static SpriteSet actionSprite;
    private static SpriteSet uiMenuSprite;
    public static SpriteSet mapSprite;

    private static String[] roomNames;
    private static SpriteSet[] objectSprites;
    private static String[] objectNames;
    // Per object sheet: requested {index, isFrame} pairs, used to load only the needed modules
    private static Vector[] spriteRequests;
    private static Vector pendingTextIds;
    private static MapView cameraView;
    public static Walker player;
    public static TileGrid tileMap;
    private static BoardTile[] hotspots;
    public static BoardTile[] props;
    public static Actor[] npcs;
    private static Sprite[] worldObjects;
    public static Vector nearbyList;
    private static boolean saveExists;
    private static int roomIndex = 0;
    private static int entryMarker = -1;
    private static boolean playerWon = false;
    private static byte loadedRoomId = 0;

    // Gesture minigame
    private static int gestureLeft = 0;
    private static int gestureCurrent = 1;
    private static int gestureRight = 2;
    private static int gestureNext = gestureCurrent;
    private static boolean gestureTurningRight = false;
    private static boolean gestureTurningLeft = false;
    private static int gestureSlide = 0;
    private static int gestureBeat = 0;
    public static int minigameState = 0;
    private static int gesturePulse = 0;
    private static int swingX = 0;
    private static int swingY = 0;
    private static int gestureAngle = 0;
    private static int gestureAngleFold = 0;
    private static long nextBeatTime;
    private static boolean gestureHit = false;

    // Action wheel
    private static int actionIndex = 0;
    private static int actionMenuState;
    private static int actionSlide;
    private static int actionOffsetTop;
    private static int actionOffsetLeft;
    private static int actionOffsetRight;
    private static int actionOffsetBottom;
    private static int actionSpeed;
    private static boolean actionChosen = false;
    private static boolean actionTurningRight = false;
    private static boolean actionTurningLeft = false;
    private static int suggestedAction = -1;
    private static long lastScrollTime = 0L;

    public static MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static int[] keyHeld = { 0, 0, 0, 0, 0 };
    private static boolean keyAny = false;

    private static byte menuMusic;
    public static byte musicId;
    private static byte minigameMusic;
    private static byte objectiveMusic;
    public static boolean musicLoops;

    public static Image screenImage;
    public static Graphics screenGraphics;
    public static int screenCols;
    public static int screenRows;
    private static boolean spritesLoaded;
    private boolean backdropLoaded;
    private static int animTick;
    private static byte leftSoftKey = 0;
    private static byte rightSoftKey = 0;
    public static short[][] menuItemTables = {
        { 6, 7, 8, 9, 10, 11 },
        { 13, 12 },
        { 16, 17 },
        Mid.languageItems,
        { 18, 19 },
        { 22 },
        { 18, 19 },
        { 43 },
        { 29, 30, 31, 9, 16, 32 },
        { 52, 53, 54, 55 }
    };
    private static short[] menuItems;
    // Eight ints per saved menu level
    private static int[] backStack = new int[120];
    private static byte backIndex = -1;
    private static int[] menuRect = new int[4];
    private static int slideOffset = 0;
    private static int progressValue = 0;
    private static int progressMax = 0;
    private static boolean loading = false;
    private static int backdropColor = -16767656;
    private static boolean screenFlag = false;
    public static boolean exitRequested = false;
    private boolean introDone = false;
    private static long nowTime = 0L;

    // Dialog box
    private static Sprite interactA;
    private static Sprite interactB;
    private static int dialogLine;
    private static int pageCount = 0;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int frameInset;
    private static int frameBorder;
    private static int tailX;
    private static int tailHeight;
    private static boolean tailFlipped;
    private static int textState;
    private static int textSavedX;
    private static int textSavedW;
    private static boolean textAbove;
    private static boolean textActive = false;
    private static char[] textChars;
    private static byte savedDirectionA, savedStanceA, savedAnimModeA;
    private static byte savedDirectionB, savedStanceB, savedAnimModeB;

    private static byte FADE_NONE = 0;
    private static byte FADE_IN = 1;
    private static byte FADE_OUT = 2;
    private static byte FADE_PULSE = 3;
    private static int fadeStep = 31;
    private static int fadeAlpha = -1;
    private static boolean fadeDirection;

    private static MenuCursor menuCursor;
    private char pendingKey;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraMoving = false;
    private static boolean quitRequested = false;
    public static boolean running = false;
    public static boolean frameDone = false;
    private static boolean paintEnabled = true;
    private static boolean pauseEnabled = true;
    public static long lastTick;
    public static int tickRemainder;

    public GameCanvas() {
        super.setFullScreenMode(true);
        resetKeys();
    }

    public static final void resetKeys() {
        for (int i = 0; i < keyHeld.length; i++)
            keyHeld[i] = 0;
        keyAny = false;
    }

    private static void pressKey(byte key) {
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i] > 0)
                keyHeld[i]++;
        }
        keyHeld[key] = 1;
        keyAny = true;
    }

    private static void releaseKey(byte key) {
        int released = keyHeld[key];
        keyHeld[key] = 0;
        boolean anyHeld = false;
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i] > released)
                keyHeld[i]--;
            if (keyHeld[i] > 0)
                anyHeld = true;
        }
        keyAny = anyHeld;
    }

    /** Advances the loading bar and flushes a frame to the display. */
    private void flushFrame() {
        if (!loading)
            return;
        progressValue++;
        repaint();
        serviceRepaints();
    }

    private void loadBackground() {
        if (backdropLoaded)
            return;
        if (backdropSprite == null)
            backdropSprite = new SpriteSet(ResourceLoader.get().read("mbg.ajo"), 0, 1, true, false);
        backdropLoaded = true;
    }

    private void unloadBackground() {
        if (!backdropLoaded)
            return;
        backdropSprite = null;
        backdropLoaded = false;
    }

    private static void addRoomName(String name) {
        byte idx = 0;
        while (roomNames[idx] != null)
            idx++;
        mapSprite = null;
        roomNames[idx] = name;
    }

    private static void loadRoom(String resName) {
        try {
            ByteArrayInputStream sr = new ByteArrayInputStream(ResourceLoader.get().read(resName));
            DataInputStream dis = new DataInputStream(sr);
            dis.readByte();
            for (byte room = 0; room <= loadedRoomId; room++) {
                byte tileset = dis.readByte();
                byte cols = dis.readByte();
                byte rows = dis.readByte();
                int tileCount = cols * rows;
                if (room == loadedRoomId) {
                    tileMap = new TileGrid(cols, rows, tileCount);
                    tileMap.setTileset(tileset);
                }
                for (int t = 0; t < tileCount; t++) {
                    if (room == loadedRoomId) {
                        tileMap.setTileValue(t, dis.readShort());
                        tileMap.setBlocked(t, dis.readBoolean());
                        tileMap.setSeen(t, dis.readBoolean());
                    } else {
                        dis.readShort();
                        dis.readBoolean();
                        dis.readBoolean();
                    }
                }

                short objectCount = dis.readShort();
                if (room == loadedRoomId) {
                    worldObjects = new Sprite[objectCount];
                }
                for (int k = 0; k < objectCount; k++) {
                    if (room == loadedRoomId) {
                        worldObjects[k] = new Sprite();
                        worldObjects[k].setVisible(true);
                        worldObjects[k].setId(dis.readShort());
                        worldObjects[k].setTileX(dis.readByte());
                        worldObjects[k].setTileY((byte) (dis.readByte() + 1));
                        worldObjects[k].setMirrored(dis.readBoolean());
                    } else {
                        dis.skipBytes(4);
                        dis.readBoolean();
                    }
                }

                byte hotspotCount = dis.readByte();
                hotspots = new BoardTile[hotspotCount];
                for (byte k = 0; k < hotspotCount; k++) {
                    if (room == loadedRoomId) {
                        byte kind = dis.readByte();
                        byte x = dis.readByte();
                        byte y = dis.readByte();
                        hotspots[k] = new BoardTile(x, y, k);
                        hotspots[k].setKind(kind);
                    } else {
                        dis.skipBytes(3);
                    }
                }

                byte markerCount = dis.readByte();
                for (byte k = 0; k < markerCount; k++) {
                    if (room == loadedRoomId) {
                        tileMap.addMarker(dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(),
                                dis.readByte());
                    } else {
                        dis.skipBytes(5);
                    }
                }
            }

            for (int k = 0; k < npcs.length; k++) {
                if (npcs[k].isVisible() && npcs[k].getTileY() > 0) {
                    tileMap.setSolid(TileGrid.toIndex(npcs[k].getTileX(), npcs[k].getTileY() - 1), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadObjectNames(String resName) {
        try {
            ByteArrayInputStream sr = new ByteArrayInputStream(ResourceLoader.get().read(resName));
            DataInputStream dis = new DataInputStream(sr);
            byte count = dis.readByte();
            objectNames = new String[count];
            objectSprites = new SpriteSet[count];
            spriteRequests = new Vector[count];
            System.out.println("--------------- OBJECT NAMES--------------");
            for (byte k = 0; k < count; k++) {
                byte length = dis.readByte();
                String name = "";
                for (byte c = 0; c < length; c++) {
                    name = name + dis.readChar();
                }
                objectNames[k] = name;
                System.out.println(name);
            }

            System.out.println("-----------------------------");
            short numObjects = dis.readShort();
            System.out.println("numObjects: " + numObjects);

            for (short id = 0; id < numObjects; id++) {
                short typeId = dis.readShort();
                if (dis.readBoolean()) {
                    short npc;
                    if ((npc = findNpcIndex(id)) != -1) {
                        npcs[npc].setSheet(loadObjectSprite(typeId, true, -1, -1));
                        npcs[npc].updateFrameSize();
                        npcs[npc].setTypeId(typeId);
                        npcs[npc].setVisible(true);
                    }
                } else {
                    setObjectState(dis.readByte(), dis.readBoolean(), id, typeId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println();
    }

    private static short findNpcIndex(short id) {
        for (byte i = 0; i < npcs.length; ++i) {
            if (npcs[i].getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setObjectState(byte frameIndex, boolean animated, short id, short typeId) {
        int animMode = animated ? 0 : 1;
        System.out.println("ID: " + id);

        for (int i = 0; i < worldObjects.length; ++i) {
            if (worldObjects[i].getId() == id) {
                worldObjects[i].setTypeId(typeId);
                worldObjects[i].setAnimation((byte) animMode, frameIndex, true);
                loadObjectSprite(typeId, false, frameIndex, animMode);
            }
        }
    }

    /**
     * Returns the sheet of an object right away, or only records which
     * animation/frame of it will be needed when the level is loaded.
     */
    private static SpriteSet loadObjectSprite(short objectId, boolean loadNow, int index, int animMode) {
        System.out.println(objectNames[objectId] + ".ajo");
        if (loadNow) {
            if (objectSprites[objectId] == null) {
                System.out.println("Cargando " + objectNames[objectId] + ".ajo");
                objectSprites[objectId] = new SpriteSet(ResourceLoader.get().read(objectNames[objectId] + ".ajo"), 0, 1, true, false);
            }
            return objectSprites[objectId];
        } else {
            int[] pair = { index, animMode };
            if (spriteRequests[objectId] == null) {
                spriteRequests[objectId] = new Vector();
            }
            spriteRequests[objectId].addElement(pair);
            return null;
        }
    }

    private static void loadLevel(String resName) {
        try {
            ByteArrayInputStream sr = new ByteArrayInputStream(ResourceLoader.get().read(resName));
            DataInputStream dis = new DataInputStream(sr);
            dis.skipBytes(2);
            byte nameCount = dis.readByte();
            mapSprite = null;
            roomNames = new String[nameCount];
            for (int k = 0; k < nameCount; k++) {
                String name = "";
                byte length = dis.readByte();
                for (byte c = 0; c < length; c++) {
                    name = name + dis.readChar();
                }
                addRoomName(name);
            }

            dis.readByte();
            byte numRooms = dis.readByte();
            System.out.println("NumRooms: " + numRooms);

            for (byte room = 0; room < numRooms; room++) {
                System.out.println("\n------------------ RoomInstance reading: " + room);
                byte roomId = dis.readByte();
                short npcCount = dis.readByte();
                if (room == roomIndex) {
                    npcs = new Actor[npcCount];
                    System.out.println("-****-----****----****-- ENCONTRADA ROOM " + roomId + " -----------------------");
                }

                for (byte k = 0; k < npcCount; k++) {
                    if (room == roomIndex) {
                        npcs[k] = new Actor();
                        npcs[k].setId(dis.readShort());
                        npcs[k].setTileX(dis.readByte());
                        npcs[k].setTileY((byte) (dis.readByte() + 1));
                        npcs[k].setDirection(dis.readByte());
                        npcs[k].setAnimation((byte) 0, dis.readByte(), true);
                        npcs[k].setVisible(true);
                        System.out.println("NPC " + k + ": " + npcs[k].getId() + " TileX: " + npcs[k].getTileX() + " TileY: " + npcs[k].getTileY());
                    } else {
                        dis.skipBytes(6);
                    }
                }

                byte triggerCount = dis.readByte();
                triggerConditions = new int[triggerCount][][];
                triggerEffects = new int[triggerCount][][];
                triggerEnabled = new boolean[triggerCount];

                for (int t = 0; t < triggerCount; t++) {
                    triggerEnabled[t] = dis.readBoolean();
                    byte conditionCount = dis.readByte();
                    triggerConditions[t] = new int[conditionCount][];
                    System.out.println("\nTrigger: " + t + " Num. Condiciones: " + conditionCount);
                    boolean interactive = false;
                    for (byte k = 0; k < conditionCount; k++) {
                        byte type = dis.readByte();
                        System.out.println("triggerCondition: " + type);
                        int[] condition = new int[CONDITION_ARG_COUNTS[type] + 1];
                        triggerConditions[t][k] = condition;
                        condition[0] = type;
                        switch (type) {
                            case 0:
                                System.out.println("Condicion nula");
                                break;
                            case 2:
                                interactive = true;
                            case 1:
                                condition[1] = dis.readByte() * 14;
                                condition[2] = dis.readByte() * 14;
                                condition[3] = dis.readByte() * 14;
                                condition[4] = dis.readByte() * 14;
                                System.out.println(interactive ? "Player in area: " : "Player in area and Press 5: ");
                                System.out.println("X: " + condition[1]);
                                System.out.println("Y: " + condition[2]);
                                System.out.println("W: " + condition[3]);
                                System.out.println("H: " + condition[4]);
                                break;
                            case 3:
                                condition[1] = dis.readByte();
                                System.out.println("Own Item: " + condition[1]);
                                interactive = true;
                                break;
                            case 4:
                                condition[1] = dis.readByte();
                                condition[2] = dis.readByte();
                                condition[3] = dis.readShort();
                                System.out.println("T_C_CHECK_PROPERTY " + condition[1] + " " + condition[2] + " " + condition[3]);
                                break;
                            case 5:
                            case 6:
                                condition[1] = dis.readByte();
                                condition[2] = dis.readShort();
                                System.out.println("T_C_CHECK: POPULARITY/DETENTION (" + condition[0] + ") " + condition[1] + " " + condition[2]);
                                break;
                            case 7:
                                condition[1] = dis.readByte();
                                condition[2] = dis.readShort();
                                interactive = true;
                                System.out.println("T_C_CHECK: GESTURE (" + condition[0] + ") " + condition[1] + " " + condition[2]);
                                break;
                            case 8:
                                condition[1] = dis.readByte();
                                System.out.println("Check TRIGGER ENABLED " + condition[1]);
                                break;
                            case 9:
                                System.out.println("Check USE");
                                interactive = true;
                                break;
                            case 10:
                                System.out.println("Check SPEAK");
                                interactive = true;
                                break;
                            default:
                                System.out.println("WARNING!!! Condition " + type + " NOT FOUND");
                                break;
                        }
                    }

                    // Move the interactive conditions to the end of the list
                    if (interactive) {
                        int[][] reordered = new int[triggerConditions[t].length][];
                        int[][] last = new int[triggerConditions[t].length][];
                        int next = 0, lastCount = 0;
                        for (int k = 0; k < triggerConditions[t].length; k++) {
                            if (triggerConditions[t][k][0] != 2 && triggerConditions[t][k][0] != 7 && triggerConditions[t][k][0] != 10 && triggerConditions[t][k][0] != 9 && triggerConditions[t][k][0] != 3) {
                                reordered[next] = triggerConditions[t][k];
                                next++;
                            } else {
                                last[lastCount++] = triggerConditions[t][k];
                            }
                        }
                        System.arraycopy(last, 0, reordered, next, lastCount);
                        triggerConditions[t] = reordered;
                    }

                    System.out.println(" --- Effects --- ");
                    byte effectCount = dis.readByte();
                    triggerEffects[t] = new int[effectCount][];

                    for (byte k = 0; k < effectCount; k++) {
                        byte type = dis.readByte();
                        System.out.println(" Effect  " + k + " is type " + type);
                        int[] effect = new int[EFFECT_ARG_COUNTS[type] + 1];
                        triggerEffects[t][k] = effect;
                        effect[0] = type;
                        switch (type) {
                            case 0:
                            case 13:
                            case 24:
                            case 25:
                            case 27:
                                break;
                            case 1:
                            case 2:
                            case 6:
                            case 7:
                            case 20:
                            case 22:
                            case 28:
                            case 29:
                                effect[1] = dis.readByte();
                                break;
                            case 3:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readShort();
                                effect[3] = dis.readShort();
                                effect[4] = dis.readByte();
                                queueTextId(effect[2]);
                                System.out.println("ShowDialog: " + effect[1] + " " + effect[2] + " " + effect[3] + " " + effect[4]);
                                break;
                            case 4:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readShort();
                                effect[3] = dis.readShort();
                                effect[4] = dis.readShort();
                                effect[5] = dis.readByte();
                                for (int text = effect[2]; text <= effect[3]; text++) {
                                    queueTextId(text);
                                }
                                break;
                            case 5:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readByte();
                                break;
                            case 8:
                                effect[1] = dis.readByte();
                                effect[2] = dis.readByte();
                                effect[3] = dis.readShort();
                                break;
                            case 9:
                            case 19:
                            case 21:
                            case 31:
                            case 32:
                                effect[1] = dis.readShort();
                                break;
                            case 10:
                                effect[1] = dis.readByte();
                                effect[2] = dis.readShort();
                                effect[3] = dis.readShort();
                                break;
                            case 11:
                            case 12:
                            case 30:
                                effect[1] = dis.readByte();
                                effect[2] = dis.readByte();
                                break;
                            case 14:
                            case 15:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readByte();
                                break;
                            case 16:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readByte();
                                effect[3] = dis.readByte();
                                break;
                            case 17:
                            case 18:
                                effect[1] = dis.readShort();
                                effect[2] = dis.readByte() * 14;
                                effect[3] = dis.readByte() * 14;
                                break;
                            case 23:
                                effect[1] = dis.readByte();
                                effect[2] = dis.readByte();
                                effect[3] = dis.readByte();
                                break;
                            case 26:
                                effect[1] = dis.readShort();
                                queueTextId(effect[1]);
                                break;
                            default:
                                System.out.println("WARNING!!!! Effect " + type + " NOT FOUND");
                                break;
                        }
                    }
                }

                if (objectiveIndex != -1) {
                    queueTextId(objectiveIndex);
                }

                if (room == roomIndex) {
                    loadedRoomId = roomId;
                    break;
                }

                triggerEnabled = null;
                triggerConditions = null;
                triggerEffects = null;
            }

            dis.close();
            System.out.println("----------- LOAD LEVEL COMPLETE ------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void queueTextId(int textId) {
        if (pendingTextIds == null) {
            pendingTextIds = new Vector();
        }

        pendingTextIds.addElement(new int[] { textId });
    }

    private static final void clearLevel(boolean releaseScreen) {
        tileMap = null;
        hotspots = null;
        mapSprite = null;
        roomNames = null;
        objectNames = null;
        objectSprites = null;
        spriteRequests = null;
        npcs = null;
        props = null;
        nearbyList = null;
        worldObjects = null;

        if (releaseScreen) {
            screenImage = null;
            screenGraphics = null;
        }
    }

    private static final void unloadSprites() {
        if (spritesLoaded) {
            player = null;
            mc1Sprite = null;
            hotspots = null;
            emoteSprite = null;
            actionSprite = null;
            cameraView = null;
            spritesLoaded = false;
        }
    }

    private final void enterLevel() {
        AudioHub.getInstance();
        MidiPlayer.stop();
        unloadBackground();
        System.gc();
        pendingTextIds = null;
        textActive = false;
        effectBlocking = false;
        setMenu(menuState, (byte) 9, (byte) 8, 0, false, 4, 0);
        resumePending = false;
        if (!spritesLoaded) {
            flushFrame();
            emoteSprite = new SpriteSet(ResourceLoader.get().read("emotes.ajo"), 0, 1, true, false);
            mc1Sprite = new SpriteSet(ResourceLoader.get().read("mc1.ajo"), 0, 1, true, false);
            flushFrame();
            player.setSheet(mc1Sprite);
            actionSprite = new SpriteSet(ResourceLoader.get().read("actions.ajo"), 0, 1, true, false);
            cameraView = new MapView();
            flushFrame();
            spritesLoaded = true;
        }
        loadLevel("l.d");
        flushFrame();
        loadRoom("r.d");
        flushFrame();
        int mapWidth = tileMap.getWidth() * 14;
        int mapHeight = tileMap.getHeight() * 14;
        int width = mapWidth > 176 ? 176 : mapWidth;
        int height = mapHeight > 208 ? 208 : mapHeight;
        viewOffsetX = 176 - width >> 1;
        viewOffsetY = 0;
        viewWidth = width;
        viewHeight = height;
        if (screenImage == null) {
            screenCols = width / 14 + (width % 14 == 0 ? 1 : 2);
            screenRows = height / 14 + (height % 14 == 0 ? 1 : 2);
            screenImage = Image.createImage(screenCols * 14, screenRows * 14);
            screenGraphics = screenImage.getGraphics();
        }
        flushFrame();
        loadObjectNames("e.d");
        flushFrame();
        System.out.println("Loading Files...");
        mapSprite = new SpriteSet(ResourceLoader.get().read(roomNames[tileMap.getTileset()] + ".ajo"), 0, 1, true, true);
        boolean[] usedTiles = new boolean[mapSprite.frameCount];
        for (int k = 0; k < tileMap.getWidth() * tileMap.getHeight(); k++) {
            usedTiles[tileMap.getTileValue(k)] = true;
        }
        mapSprite.load(ResourceLoader.get().read(roomNames[tileMap.getTileset()] + ".ajo"), 1, usedTiles);

        // Load only the modules of the frames and animations requested for each object sheet
        for (int k = 0; k < spriteRequests.length; k++) {
            if (spriteRequests[k] != null) {
                System.out.println("Loading " + objectNames[k] + ".ajo");
                objectSprites[k] = new SpriteSet(ResourceLoader.get().read(objectNames[k] + ".ajo"), 0, 1, true, true);
                boolean[] usedFrames = new boolean[objectSprites[k].frameOffsets.length - 1];
                boolean[] usedAnims = new boolean[objectSprites[k].frameTotal];
                for (int r = 0; r < spriteRequests[k].size(); r++) {
                    int[] request = (int[]) spriteRequests[k].elementAt(r);
                    if (request[1] == 1) {
                        usedFrames[request[0]] = true;
                    } else {
                        usedAnims[request[0]] = true;
                    }
                }
                for (int a = 0; a < usedAnims.length; a++) {
                    if (usedAnims[a]) {
                        for (int p = objectSprites[k].pixelStarts[a]; p < objectSprites[k].pixelStarts[a + 1]; p += 2) {
                            usedFrames[objectSprites[k].pixelData[p]] = true;
                        }
                    }
                }
                boolean[] usedModules = new boolean[objectSprites[k].frameCount];
                for (int f = 0; f < usedFrames.length; f++) {
                    if (usedFrames[f]) {
                        for (int p = objectSprites[k].frameOffsets[f]; p < objectSprites[k].frameOffsets[f + 1]; p += 4) {
                            usedModules[SpriteSet.getTileID(objectSprites[k].getEntry(p))] = true;
                        }
                    }
                }
                objectSprites[k].load(ResourceLoader.get().read(objectNames[k] + ".ajo"), 1, usedModules);
            }
        }
        for (int k = 0; k < worldObjects.length; k++) {
            worldObjects[k].setSheet(objectSprites[worldObjects[k].getTypeId()]);
            worldObjects[k].updateFrameSize();
        }
        System.out.println("Loaded Files");
        flushFrame();
        levelStrings = loadStrings("lang" + Mid.languageCodes[Mid.language] + "g" + ".dat", pendingTextIds);
        flushFrame();
        MapView.setMapSize(tileMap.getWidth(), tileMap.getHeight(), (byte) 14, (byte) 14);
        flushFrame();
        MapView.recalcView();
        input.reset();
        resetKeys();
        nearbyList = null;
        bannerFullHeight = 52;
    }

    private static void setLanguage(int language, boolean reload) {
        Mid.language = language;
        Mid.saveState();
        langStrings = loadStrings("lang" + Mid.languageCodes[Mid.language] + ".dat", null);
    }

    private static String replaceAll(String text, String find, String replacement) {
        if (text.length() == 0) {
            return text;
        }
        int length;
        if ((length = find.length()) == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        for (int index = text.indexOf(find); index != -1; index = (text = text.substring(index + length)).indexOf(find)) {
            if (index != 0) {
                buffer.append(text.substring(0, index - length + find.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    /** Reads a text file line by line; with a list of {id} entries only those lines are kept. */
    private static String[] loadStrings(String resName, Vector wanted) {
        try {
            byte[] data = ResourceLoader.get().read(resName);
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int read = in.read(); read != -1; read = in.read()) {
                line.write(read);
                if (read == 10) {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            if (line.size() > 0) {
                lines.addElement(new String(line.toByteArray(), "UTF-8"));
            }
            boolean[] keep = new boolean[lines.size()];
            if (wanted != null) {
                for (int k = 0; k < wanted.size(); k++) {
                    int[] entry = (int[]) wanted.elementAt(k);
                    if (entry[0] < keep.length && entry[0] >= 0) {
                        keep[entry[0]] = true;
                    } else if (entry[0] != -1) {
                        System.out.println("ERRRRORRRRRR, se ha solicitado una linea que no esta en el fichero");
                    }
                }
            } else {
                for (int k = 0; k < lines.size(); k++) {
                    keep[k] = true;
                }
            }
            String[] strings = new String[lines.size()];
            for (int k = 0; k < lines.size(); k++) {
                if (keep[k]) {
                    strings[k] = (String) lines.elementAt(k);
                    if (strings[k].endsWith("\r\n")) {
                        strings[k] = strings[k].substring(0, strings[k].length() - 2);
                    }
                    strings[k] = replaceAll(strings[k], "^", "\n");
                }
            }
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loadGame() {
        DataInputStream stream;
        if ((stream = Mid.openRecordStoreInput("gd")) == null) {
            saveGame(false);
            saveExists = false;
            return false;
        }
        try {
            saveExists = stream.readBoolean();
            roomIndex = stream.readByte();
            popularity = stream.readByte();
            detention = stream.readByte();
            objectiveIndex = stream.readShort();
            player = new Walker(stream.readShort(), stream.readShort());
            player.updateGlobals();
            player.setDirection(stream.readByte());
            player.setAnimation((byte) 0, Walker.idleAnims[player.getDirection()], true);
            propertyValues = new int[20];
            for (int k = 0; k < 20; k++) {
                propertyValues[k] = stream.readShort();
            }
            itemOwned = new boolean[24];
            for (int k = 0; k < 24; k++) {
                itemOwned[k] = stream.readBoolean();
            }
            return true;
        } catch (IOException e) {
            saveGame(false);
            return false;
        }
    }

    private static void saveGame(boolean keepProgress) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(keepProgress);
            out.writeByte(roomIndex);
            out.writeByte(popularity);
            out.writeByte(detention);
            out.writeShort(objectiveIndex);
            if (player == null) {
                out.writeShort(0);
                out.writeShort(0);
                out.writeByte(0);
            } else {
                out.writeShort(player.getPixelX());
                out.writeShort(player.getPixelY());
                out.writeByte(player.getDirection());
            }
            if (!keepProgress) {
                propertyValues = new int[20];
                itemOwned = new boolean[24];
            }
            for (int k = 0; k < 20; k++) {
                out.writeShort(propertyValues[k]);
            }
            for (int k = 0; k < 24; k++) {
                out.writeBoolean(itemOwned[k]);
            }
            Mid.writeRecordStore("gd", stream);
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        System.out.println("showNotify");
        pauseGame();
    }

    public final void hideNotify() {
        System.out.println("hideNotify");
        pauseGame();
    }

    private void pauseGame() {
        if (messageBox == null && langStrings != null && !resumePending && gameState != 0 && pauseEnabled) {
            AudioHub.getInstance();
            MidiPlayer.stop();
            releaseInput();
            resumePending = true;
        }
        if (quitRequested) {
            shutdown();
            Mid.instance.quit();
        }
    }

    public static final void drawTile(Graphics graphics, int x, int y, int tile, boolean flipped) {
        if (tile != -1) {
            mapSprite.drawTile(graphics, tile, x, y, flipped ? 2 : 0);
        }
    }

    public final void paint(Graphics graphics) {
        if (running && paintEnabled) {
            if (loading) {
                if (progressMax > 0 && progressValue <= progressMax && progressValue >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setColor(8947848);
                    graphics.fillRect(4, 202, 168, 4);
                    graphics.setColor(0);
                    graphics.fillRect(5, 203, 166, 2);
                    graphics.setColor(8947848);
                    graphics.fillRect(5, 203, progressValue * 166 / progressMax, 2);
                }
                return;
            }
            if (messageBox != null) {
                messageBox.draw(graphics);
                return;
            }
            if (overlay != null) {
                overlay.draw(graphics);
                return;
            }
            if (!drawTransition(graphics)) {
                switch (gameState) {
                    case 0:
                        introDone = false;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (introStep) {
                            case 1:
                                graphics.drawImage(studioLogo, 176 - studioLogo.getWidth() >> 1, 208 - studioLogo.getHeight() >> 1, 20);
                                drawFade(graphics, 0, 255, 0, FADE_OUT, 0, 0, 176, 208);
                                break;
                            case 2:
                                graphics.drawImage(studioLogo, 176 - studioLogo.getWidth() >> 1, 208 - studioLogo.getHeight() >> 1, 20);
                                if (drawFade(graphics, 0, 0, 255, FADE_IN, 0, 0, 176, 208)) {
                                    fadeAlpha = -1;
                                    advanceIntro(1);
                                }
                                break;
                            case 4:
                                graphics.drawImage(gameLogo, 176 - gameLogo.getWidth() >> 1, 208 - gameLogo.getHeight() >> 1, 20);
                                drawFade(graphics, 0, 255, 0, FADE_OUT, 0, 0, 176, 208);
                                break;
                            case 5:
                                graphics.drawImage(gameLogo, 176 - gameLogo.getWidth() >> 1, 208 - gameLogo.getHeight() >> 1, 20);
                                if (drawFade(graphics, 0, 0, 255, FADE_IN, 0, 0, 176, 208)) {
                                    fadeAlpha = -1;
                                    advanceIntro(1);
                                }
                                break;
                            default:
                                break;
                        }
                        introDone = true;
                        break;
                    case 1:
                        graphics.drawImage(splashImage, 0, 0, 20);
                        if (nowTime - lastFlashTime >= 250L && nowTime - lastFlashTime > 500L) {
                            lastFlashTime = nowTime;
                        }
                        break;
                    case 2:
                    case 3:
                    case 5: {
                        drawMenuBackground(graphics);
                        graphics.setClip(0, 0, 176, 208);
                        switch (menuState) {
                            case 0:
                                break;
                            case 3:
                            case 16:
                                bigFont.drawText(graphics, Mid.languageKeys[Mid.language], 0, 13, 176, 45, 3);
                                break;
                            case 6:
                                bigFont.drawText(graphics, langStrings[16], 0, 13, 176, 45, 3);
                                break;
                            case 8:
                                bigFont.drawText(graphics, langStrings[41], 0, 6, 176, 26, 3);
                                break;
                            case 9:
                                bigFont.drawText(graphics, langStrings[51], 0, 6, 176, 26, 3);
                                break;
                            case 10:
                                bigFont.drawText(graphics, langStrings[100], 0, 6, 176, 26, 3);
                                break;
                            case 15:
                                bigFont.drawText(graphics, langStrings[31], 0, 6, 176, 26, 3);
                                break;
                            default:
                                bigFont.drawText(graphics, langStrings[menuState], 0, 13, 176, 45, 3);
                                break;
                        }
                        int itemY = menuCursor.offsetOfFirst();
                        for (int item = MenuCursor.firstDrawIndex; item <= MenuCursor.lastDrawIndex; item++) {
                            boolean selected = menuCursor.wrapAround && item == menuCursor.selectedIndex;
                            switch (MenuCursor.cursorType) {
                                case 0: {
                                    // Items slide in from alternating sides
                                    int shift = item % 2 == 0 ? textScroll : -textScroll;
                                    if (selected) {
                                        drawFade(graphics, 5592490, 170, 29, FADE_NONE, 0, itemY - 2, 176, menuCursor.itemHeights[0] + MenuCursor.gap);
                                    }
                                    int width;
                                    if (menuState != 3 && menuState != 16) {
                                        if (menuState == 8 && menuItems[item] == 16) {
                                            String label = langStrings[menuItems[item]] + " ";
                                            String text;
                                            if (Mid.soundEnabled) {
                                                text = label + langStrings[18];
                                            } else {
                                                text = label + langStrings[19];
                                            }
                                            bigFont.drawText(graphics, text, 2 - shift, itemY, 172, 45, 17);
                                            width = bigFont.stringWidth(text.toCharArray());
                                        } else {
                                            bigFont.drawText(graphics, langStrings[menuItems[item]], 2 - shift, itemY, 172, 45, 17);
                                            width = bigFont.stringWidth(langStrings[menuItems[item]].toCharArray());
                                        }
                                    } else {
                                        bigFont.drawText(graphics, Mid.languageNames[menuItems[item]], -shift, itemY, 172, 45, 17);
                                        width = bigFont.stringWidth(Mid.languageNames[menuItems[item]].toCharArray());
                                    }
                                    if (selected) {
                                        uiMenuSprite.updateAnimation(graphics, 2, nowTime, (176 - width >> 1) - 5 - 20, itemY - 2, 0, true);
                                        uiMenuSprite.updateAnimation(graphics, 2, nowTime, (width + 176 >> 1) + 5, itemY - 2, 0, true);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            itemY += menuCursor.spanOf(item);
                        }
                        menuCursor.draw(graphics, 16777215);
                        break;
                    }
                    case 4: {
                        switch (subState) {
                            case 0:
                            case 3:
                            case 4:
                                drawWorld(graphics);
                                break;
                            case 1:
                                switch (minigameState) {
                                    case 0: {
                                        drawWorld(graphics);
                                        drawFade(graphics, 0, 91, 0, FADE_NONE, 0, 0, 176, 208);
                                        graphics.setColor(0);
                                        graphics.fillArc(13, 97, 62, 23, 0, 360);
                                        graphics.setColor(255);
                                        graphics.fillArc(15, 99, 58, 19, 0, 360);
                                        graphics.setColor(0);
                                        graphics.fillArc(101, 97, 62, 23, 0, 360);
                                        graphics.setColor(255);
                                        graphics.fillArc(103, 99, 58, 19, 0, 360);
                                        switch (gestureBeat) {
                                            case 0:
                                                gesturePulse = 0;
                                                break;
                                            default:
                                                gesturePulse += 2;
                                                break;
                                        }
                                        if (gestureBeat != 0 && gestureBeat != 2) {
                                            graphics.setColor(16777215);
                                        } else {
                                            graphics.setColor(2236962);
                                        }
                                        graphics.fillArc(57, 141, 62, 23, 0, 360);
                                        graphics.setColor(255);
                                        graphics.fillArc(59, 143, 58, 19, 0, 360);
                                        graphics.setColor(34047);
                                        graphics.fillArc(59 + gesturePulse, 113 + gesturePulse + 30, 58 - (gesturePulse << 1),
                                                19 - (gesturePulse << 1), 0, 360);
                                        emoteSprite.drawFrame(graphics, gestureLeft, 44 + (gestureTurningRight ? gestureSlide : gestureSlide << 1),
                                                60 + (gestureTurningRight ? gestureSlide : 0) + 20, 0);
                                        emoteSprite.drawFrame(graphics, gestureRight, 132 - (gestureTurningRight ? gestureSlide << 1 : gestureSlide),
                                                60 + (gestureTurningRight ? 0 : gestureSlide) + 20, 0);
                                        if (gestureTurningRight) {
                                            emoteSprite.drawFrame(graphics, gestureLeft, 44 + (gestureTurningRight ? gestureSlide : gestureSlide << 1),
                                                    60 + (gestureTurningRight ? gestureSlide : 0) + 20, 0);
                                        }
                                        emoteSprite.updateAnimation(graphics, gestureCurrent, System.currentTimeMillis(),
                                                88 + (gestureTurningRight ? gestureSlide : -gestureSlide), 104 - gestureSlide + 20, 0, true);
                                        bigFont.drawText(graphics, langStrings[101 + gestureCurrent], 0, 162 + bigFont.getHeight(), 176, bigFont.getHeight(), 33);
                                        emoteSprite.updateAnimation(graphics, 3, nowTime, 22, 152, 0, true);
                                        emoteSprite.updateAnimation(graphics, 4, nowTime, 154, 152, 0, true);
                                        break;
                                    }
                                    case 1:
                                    case 2: {
                                        drawWorld(graphics);
                                        int x = player.getPixelX() - (MapView.cameraX - viewOffsetX);
                                        int y = player.getPixelY() - MapView.cameraY - 58;
                                        int halfWidth = uiSprite.widths[21] >> 1;
                                        int halfHeight = uiSprite.heights[21] >> 1;
                                        if (x < halfWidth) {
                                            x = halfWidth;
                                        } else if (x > 176 - halfWidth) {
                                            x = 176 - halfWidth;
                                        }
                                        if (y < halfHeight) {
                                            y = halfHeight;
                                        }
                                        uiSprite.drawFrame(graphics, 21, x, y, 0);
                                        if (minigameState == 1) {
                                            uiSprite.drawFrame(graphics, 22, swingX + x, y - swingY + 18, 0);
                                            break;
                                        }
                                        if (minigameState == 2 && gestureBeat == 0) {
                                            uiSprite.drawFrame(graphics, 22, swingX + x, y - swingY + 18, 0);
                                        }
                                        break;
                                    }
                                    case 3:
                                        drawWorld(graphics);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                drawWorld(graphics);
                                switch (actionMenuState) {
                                    case 1:
                                    case 2:
                                    case 3: {
                                        drawFade(graphics, 0, 91, 0, FADE_NONE, 0, 0, 176, 208);
                                        int shift = actionTurningRight ? actionSlide : -actionSlide;
                                        int top = actionIndex + 2;
                                        int topFrame = top > 3 ? top - 3 - 1 : top;
                                        actionSprite.drawFrame(graphics, topFrame << 1, 88 - shift, 54 + actionSlide + actionOffsetTop, 0);
                                        int left = actionIndex + 3;
                                        int leftFrame = left > 3 ? left - 3 - 1 : left;
                                        actionSprite.drawFrame(graphics, leftFrame << 1, 38 + actionSlide, shift + 104 + actionOffsetLeft, 0);
                                        int right = actionIndex + 1;
                                        int rightFrame = right > 3 ? right - 3 - 1 : right;
                                        actionSprite.drawFrame(graphics, rightFrame << 1, 138 - actionSlide, 104 - shift + actionOffsetRight, 0);
                                        int current = actionIndex;
                                        int currentAnim = current > 3 ? current - 3 : current;
                                        actionSprite.updateAnimation(graphics, currentAnim, nowTime, shift + 88, 154 - actionSlide + actionOffsetBottom, 0, true);
                                        if (actionMenuState == 2) {
                                            bigFont.drawText(graphics, langStrings[52 + actionIndex], 0, 154 + (bigFont.getHeight() << 1), 176, bigFont.getHeight(),
                                                    33);
                                        }
                                        uiMenuSprite.updateAnimation(graphics, 0, nowTime, 22, 154, 0, true);
                                        uiMenuSprite.updateAnimation(graphics, 1, nowTime, 154, 154, 0, true);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        if (textActive && (textState == 4 || textState == 3 || textState == 5)) {
                            int boxY = dialogY;
                            int innerWidth = dialogWidth - (frameInset << 1);
                            if (!textAbove) {
                                boxY += tailHeight;
                            }
                            int boxHeight = dialogHeight - tailHeight;
                            uiSprite.drawFrame(graphics, 3, dialogX, boxY, 0);
                            uiSprite.drawFrame(graphics, 2, dialogX + dialogWidth, boxY, 0);
                            uiSprite.drawFrame(graphics, 0, dialogX, boxY + boxHeight, 0);
                            uiSprite.drawFrame(graphics, 1, dialogX + dialogWidth, boxY + boxHeight, 0);
                            int innerHeight = boxHeight - (frameBorder << 1);
                            graphics.setColor(16777215);
                            graphics.fillRect(dialogX + frameInset, boxY, innerWidth, frameBorder);
                            graphics.fillRect(dialogX + frameInset, boxY + innerHeight + frameBorder, innerWidth, frameBorder);
                            graphics.fillRect(dialogX, boxY + frameBorder, frameInset, innerHeight);
                            graphics.fillRect(dialogX + frameInset + innerWidth, boxY + frameBorder, frameInset, innerHeight);
                            graphics.fillRect(dialogX + frameInset, boxY + frameBorder, innerWidth, innerHeight);
                            graphics.setColor(0);
                            graphics.fillRect(dialogX + frameInset, boxY, innerWidth, 1);
                            graphics.fillRect(dialogX + frameInset, boxY + innerHeight + (frameBorder << 1), innerWidth, 1);
                            graphics.fillRect(dialogX, boxY + frameBorder, 1, innerHeight);
                            graphics.fillRect(dialogX + (frameInset << 1) + innerWidth, boxY + frameBorder, 1, innerHeight);
                            if (textState == 4) {
                                uiSprite.drawFrame(graphics, textAbove ? 4 : 5, tailX, textAbove ? dialogY + dialogHeight : dialogY + 1, tailFlipped ? 8192 : 0);
                                short[][] lines = smallFontBold.wrap(textChars, innerWidth);
                                graphics.setClip(dialogX + frameInset, boxY + 2, innerWidth, innerHeight + (smallFontBold.getHeight() >> 1));
                                smallFontBold.drawWrapped(graphics, textChars, lines, dialogX + frameInset, boxY + 2, innerWidth, 17, 5 * (dialogLine - 1), 5);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                if ((currentEffectType == 26 || currentEffectType == 6) && gameState != 3 && gameState != 5 && subState == 3) {
                    drawSoftKeys(graphics, (byte) 5, (byte) 8, false);
                    return;
                }
                drawSoftKeys(graphics, leftSoftKey, rightSoftKey, false);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /** Lets a nearby NPC answer the gesture the player just made. */
    private static void reactToGesture() {
        for (int k = 0; k < npcs.length; k++) {
            if (npcs[k].isVisible() && MathUtil.intersects(player.getPixelX() - (player.getWidth() >> 1), player.getPixelY() - (player.getHeight() >> 1),
                    player.getWidth(), player.getHeight(), npcs[k].getTileX() * 14 - 14, npcs[k].getTileY() * 14 - 28, 42, 56)) {
                int text = MathUtil.random(105 + (gestureCurrent << 2), 105 + (gestureCurrent << 2) + 4 - 1);
                System.out.println("text: " + text);
                System.out.println("gesture_current: " + gestureCurrent);
                showTextBox(k, -100, text, -1, 0);
                return;
            }
        }
    }

    static final void drawWorld(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        cameraView.drawMap(graphics, -(MapView.cameraX - viewOffsetX - MapView.cameraTileCol * 14), -(MapView.cameraY - MapView.cameraTileRow * 14));
        if (actionHint && subState == 0) {
            uiSprite.updateAnimation(graphics, 0, System.currentTimeMillis(), player.getLeft() + player.getWidth() / 2 - (MapView.cameraX - viewOffsetX),
                    player.getTop() - MapView.cameraY - 3, 0, true);
        }
        drawTransition(graphics);
        if (effectBlocking) {
            graphics.setColor(16777215);
            switch (currentEffectType) {
                case 6: {
                    if (bannerHeight + 1 < bannerFullHeight) {
                        bannerHeight += Math.abs(bannerFullHeight - bannerHeight) / 2;
                    }
                    graphics.fillRect(0, 104 - bannerHeight / 2 - 2, 176, bannerHeight + 4);
                    graphics.setColor(0);
                    graphics.fillRect(0, 104 - bannerHeight / 2, 176, bannerHeight);
                    bigFont.drawString(graphics, langStrings[47], 88, 104 - bannerHeight / 2 + 2, 17);
                    bigFont.drawString(graphics, langStrings[76 + lastItemId], 88, 104 + bannerHeight / 2 - 2, 1);
                    return;
                }
                case 26: {
                    if (bannerHeight + 1 < bannerFullHeight) {
                        bannerHeight += Math.abs(bannerFullHeight - bannerHeight) / 2;
                    }
                    graphics.fillRect(0, 104 - bannerHeight / 2 - 2, 176, bannerHeight + 4);
                    graphics.setColor(0);
                    graphics.fillRect(0, 104 - bannerHeight / 2, 176, bannerHeight);
                    bigFont.drawString(graphics, langStrings[48], 88, 104 - bannerHeight / 2 + 2, 17);
                    int width;
                    if ((width = smallFontWhite.stringWidth(levelStrings[objectiveIndex].toCharArray())) > 166) {
                        smallFontWhite.drawString(graphics, levelStrings[objectiveIndex], 10 + slideOffset, 104, 20);
                    } else {
                        smallFontWhite.drawString(graphics, levelStrings[objectiveIndex], 88, 104, 17);
                    }
                    // Long objectives scroll across the banner
                    if (gameState == 4 && (subState == 3 || subState == 0)) {
                        if (width > 166) {
                            int step = (int) ((nowTime - lastScrollTime) * 3L / 80L);
                            lastScrollTime = nowTime;
                            if (step <= 0) {
                                step = 1;
                            }
                            if (step > 3) {
                                step = 3;
                            }
                            slideOffset -= step;
                        }
                        if (slideOffset < -width) {
                            slideOffset = 176;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Builds the list of on-screen sprites and scrolls the tile cache when the camera crosses a tile. */
    private static void collectVisible() {
        byte[] shift = new byte[2];
        if (nearbyList == null) {
            nearbyList = new Vector();
        } else {
            nearbyList.removeAllElements();
        }
        for (int k = 0; k < hotspots.length; k++) {
            if (hotspots[k].isVisible() && MapView.isOnScreen(hotspots[k].getLeft(), hotspots[k].getTop(), hotspots[k].getFrameWidth(), hotspots[k].getFrameHeight())) {
                nearbyList.addElement(hotspots[k]);
            }
        }
        if (npcs != null) {
            for (int k = 0; k < npcs.length; k++) {
                if (npcs[k].isVisible() && MapView.isOnScreen(npcs[k].getLeft(), npcs[k].getTop(), npcs[k].getFrameWidth(), npcs[k].getFrameHeight())) {
                    nearbyList.addElement(npcs[k]);
                }
            }
        }
        if (worldObjects != null) {
            for (int k = 0; k < worldObjects.length; k++) {
                if (worldObjects[k].isVisible() && MapView.isOnScreen(worldObjects[k].getLeft(), worldObjects[k].getTop(), worldObjects[k].getFrameWidth(), worldObjects[k].getFrameHeight())) {
                    nearbyList.addElement(worldObjects[k]);
                }
            }
        }
        if (player != null && MapView.isOnScreen(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight())) {
            nearbyList.addElement(player);
        }
        int direction = 0;
        int tileX = MapView.cameraX / 14;
        int tileY = MapView.cameraY / 14;
        shift[0] = (byte) (tileX - MapView.cameraTileCol);
        shift[1] = (byte) (tileY - MapView.cameraTileRow);
        switch (shift[0]) {
            case 0:
                break;
            default:
                if (shift[0] > 0) {
                    direction = 2;
                    break;
                }
                direction = 1;
                break;
        }
        switch (shift[1]) {
            case 0:
                break;
            default:
                if (shift[1] > 0) {
                    direction |= 8;
                    break;
                }
                direction |= 4;
                break;
        }
        if (direction != 0) {
            cameraView.scroll(shift);
        }
    }

    /** Gradient sky with rotating rays on the upper half of the screen. */
    private static void drawSunburst(Graphics graphics, int red, int green, int blue) {
        graphics.setClip(0, 0, 176, 104);
        animTick++;
        for (int band = 0; band < 30; band++) {
            int r = red + band * 10;
            int g = green + band * 10;
            int b = blue + band * 10;
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            if (b > 255) {
                b = 255;
            }
            graphics.setColor(r, g, b);
            graphics.fillRect(0, band << 2, 176, 7);
        }
        graphics.setColor(red, green, blue);
        int phase = (animTick++ >> 1) % 20;
        for (int angle = 0; angle < 360; angle += 20) {
            int x1 = 384 * MathUtil.sin(angle + phase + 90) >> 10;
            int y1 = 384 * MathUtil.sin(angle + phase) >> 10;
            int x2 = 384 * MathUtil.sin(angle + phase + 10 + 90) >> 10;
            int y2 = 384 * MathUtil.sin(angle + phase + 10) >> 10;
            x1 += 88;
            y1 += 104;
            x2 += 88;
            y2 += 104;
            if (y1 < 104 && y2 < 104) {
                graphics.fillTriangle(88, 104, x1, y1, x2, y2);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    public static final void drawMenuBackground(Graphics graphics) {
        switch (gameState) {
            case 0:
            case 3:
                switch (menuState) {
                    case 0:
                        drawSunburst(graphics, 100, 100, 180);
                        backdropSprite.updateAnimation(graphics, 0, nowTime, 0, 208, 0, true);
                        return;
                    case 4:
                        drawHorizon(graphics);
                        return;
                    default:
                        drawSunburst(graphics, 50, 50, 90);
                        drawHorizon(graphics);
                        return;
                }
            case 2:
            case 5:
                drawWorld(graphics);
                drawFade(graphics, 0, 176, 0, FADE_NONE, 0, 0, 176, 208);
                break;
            default:
                break;
        }
    }

    private static void drawHorizon(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 133);
        graphics.setColor(backdropColor);
        graphics.fillRect(0, 75, 176, 208);
        backdropSprite.drawFrame(graphics, 13, 0, 75, 0);
    }

    public static void drawSoftKeys(Graphics graphics, byte leftKey, byte rightKey, boolean force) {
        if (messageBox != null && !force) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        int frame = 13;
        for (byte side = 0; side < 2; side++) {
            byte key;
            if ((key = side == 0 ? leftKey : rightKey) != 0) {
                switch (key) {
                    case 1:
                    case 5:
                        frame = 13;
                        break;
                    case 2:
                    case 4:
                    case 6:
                        frame = 12;
                        break;
                    case 3:
                    case 7:
                        frame = 14;
                        break;
                    case 8:
                        frame = 17;
                        break;
                    case 9:
                        frame = 16;
                        break;
                    default:
                        break;
                }
                int x;
                if (side == 0) {
                    x = 8;
                } else {
                    x = 168 - uiSprite.widths[frame];
                }
                uiSprite.drawFrame(graphics, frame, x, 205, 0);
            }
        }
    }

    private static void startTransition(int kind, int centerX, int centerY, int phase, boolean blocking) {
        if (transitionPhase != phase) {
            transitionKind = kind;
            transitionCenterX = centerX;
            transitionCenterY = centerY;
            transitionBlocking = blocking;
            transitionPhase = phase;
            transitionStart = nowTime;
            return;
        }
        transitionBlocking = false;
    }

    private static void resetTransition() {
        transitionPhase = -1;
        transitionX = 0;
    }

    /** Draws the box or circle wipe; returns true while the screen is fully covered. */
    private static boolean drawTransition(Graphics graphics) {
        switch (transitionKind) {
            case 1:
                switch (transitionPhase) {
                    case 0:
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, transitionX, 208);
                        graphics.fillRect(transitionX, 0, transitionRight - transitionX, transitionY);
                        graphics.fillRect(transitionRight, 0, 176 - transitionRight, 208);
                        graphics.fillRect(transitionX, transitionBottom, transitionRight - transitionX, 208 - transitionBottom);
                        if (transitionPhase == 0) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 2:
                switch (transitionPhase) {
                    case 0:
                    case 1: {
                        int cx = transitionCenterX;
                        int cy = transitionCenterY;
                        int radius = transitionX;
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, cx - radius, 208);
                        graphics.fillRect(cx - radius, 0, radius << 1, cy - radius);
                        graphics.fillRect(cx + radius, 0, 176 - (cx + radius), 208);
                        graphics.fillRect(cx - radius, cy + radius, radius << 1, 208 - (cy + radius));
                        // Midpoint circle: fill the corners outside the circle
                        int error = 1 - radius;
                        int ddx = 0;
                        int ddy = radius * -2;
                        int x = 0;
                        int y = radius;
                        while (x < y) {
                            if (error >= 0) {
                                y--;
                                ddy += 2;
                                error += ddy;
                            }
                            x++;
                            ddx += 2;
                            error += ddx + 1;
                            graphics.fillRect(cx + x, cy + y, radius - x, 1);
                            graphics.fillRect(cx - radius, cy + y, radius - x, 1);
                            graphics.fillRect(cx + x, cy - y, radius - x, 1);
                            graphics.fillRect(cx - radius, cy - y, radius - x, 1);
                            graphics.fillRect(cx + y, cy + x, radius - y, 1);
                            graphics.fillRect(cx - radius, cy + x, radius - y, 1);
                            graphics.fillRect(cx + y, cy - x, radius - y, 1);
                            graphics.fillRect(cx - radius, cy - x, radius - y, 1);
                        }
                        if (transitionPhase == 0) {
                            return true;
                        }
                        return false;
                    }
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    /** Runs the effects of the current trigger until one of them has to wait. */
    private void runEffects() {
        if (!effectBlocking) {
            int[][] effects = triggerEffects[triggerIndex];
            int k;
            for (k = effectIndex; k < effects.length && !effectBlocking; k++) {
                switch (currentEffectType = effects[k][0]) {
                    case 0:
                        break;
                    case 1:
                        System.out.println("Effect: Enable Trigger " + effects[k][1]);
                        triggerEnabled[effects[k][1]] = true;
                        break;
                    case 2:
                        System.out.println("Effect: Disable Trigger " + effects[k][1]);
                        triggerEnabled[effects[k][1]] = false;
                        break;
                    case 3:
                        System.out.println("Effect: Show Dialog " + effects[k][1] + " " + effects[k][2] + " " + effects[k][3] + " " + effects[k][4]);
                        showTextBox(effects[k][1], effects[k][3], effects[k][2], effects[k][4], 1);
                        effectBlocking = true;
                        break;
                    case 4:
                        System.out.println("Effect: Show Random Dialog " + effects[k][1] + " " + effects[k][2] + " " + effects[k][3] + " " + effects[k][4]);
                        showTextBox(effects[k][1], effects[k][4], MathUtil.random(effects[k][2], effects[k][3]), effects[k][5], 1);
                        effectBlocking = true;
                        break;
                    case 5:
                        System.out.println(" -- TODO -- Effect: Go To Room " + effects[k][1]);
                        roomIndex = effects[k][1];
                        entryMarker = effects[k][2];
                        startTransition(2, player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 0, true);
                        break;
                    case 6:
                        System.out.println("Effect: Add item " + effects[k][1]);
                        lastItemId = effects[k][1];
                        itemOwned[lastItemId] = true;
                        effectBlocking = true;
                        break;
                    case 7:
                        System.out.println("Effect: Lose Item " + effects[k][1]);
                        itemOwned[effects[k][1]] = false;
                        waitUntil = System.currentTimeMillis() + 2000L;
                        break;
                    case 8: {
                        System.out.println("Effect: Operate property P: " + effects[k][1] + " Op: " + effects[k][2] + " Val: " + effects[k][3]);
                        int property = effects[k][1];
                        int value = propertyValues[effects[k][1]];
                        int operator = effects[k][2];
                        int operand = effects[k][3];
                        System.out.println("value1: " + value + " operator: " + operator + " value2: " + operand);
                        switch (operator) {
                            case 0:
                                value += operand;
                                break;
                            case 1:
                                value -= operand;
                                break;
                            case 2:
                                value *= operand;
                                break;
                            case 3:
                                value /= operand;
                                break;
                            case 4:
                                value = operand;
                                break;
                            case 5:
                                value += propertyValues[operand];
                                break;
                            case 6:
                                value -= propertyValues[operand];
                                break;
                            case 7:
                                value *= propertyValues[operand];
                                break;
                            case 8:
                                value /= propertyValues[operand];
                                break;
                            case 9:
                                value = propertyValues[operand];
                                break;
                            default:
                                break;
                        }
                        System.out.println("value1: " + value + " operator: " + operator + " value2: " + operand);
                        propertyValues[property] = value;
                        break;
                    }
                    case 9:
                        System.out.println("Effect: Wait " + effects[k][1]);
                        waitUntil = System.currentTimeMillis() + effects[k][1];
                        effectBlocking = true;
                        break;
                    case 10:
                        System.out.println("Effect: Property " + effects[k][1] + "Set Random beetween" + effects[k][2] + " - " + effects[k][3]);
                        propertyValues[effects[k][1]] = MathUtil.random(effects[k][2], effects[k][3]);
                        break;
                    case 14:
                        System.out.println("Effect: Change NPC Action: NPC Index: " + effects[k][1] + " Action: " + effects[k][2]);
                        npcs[effects[k][1]].setStance((byte) effects[k][2]);
                        break;
                    case 15:
                        System.out.println("Effect: Change NPC Direction: NPC Index: " + effects[k][1] + " Direction: " + effects[k][2]);
                        npcs[effects[k][1]].setDirection((byte) effects[k][2]);
                        break;
                    case 16:
                        System.out.println("Effect: Change OBJ Action: OBJ Index: " + effects[k][1] + " Action: " + effects[k][2]);
                        if (effects[k][3] == 1) {
                            worldObjects[effects[k][1]].setAnimation((byte) 0, (byte) effects[k][2], true);
                            break;
                        }
                        worldObjects[effects[k][1]].setAnimation((byte) 1, (byte) effects[k][2], true);
                        break;
                    case 17:
                        System.out.println("Effect: Changed NPC " + effects[k][1] + " Position to X:" + effects[k][2] + " Y: " + effects[k][3]);
                        npcs[effects[k][1]].setPixelX(effects[k][2]);
                        npcs[effects[k][1]].setPixelY(effects[k][3]);
                        break;
                    case 18:
                        System.out.println("Effect: Changed OBJ " + effects[k][1] + " Position to X:" + effects[k][2] + " Y: " + effects[k][3]);
                        worldObjects[effects[k][1]].setPixelX(effects[k][2]);
                        worldObjects[effects[k][1]].setPixelY(effects[k][3]);
                        break;
                    case 19:
                        System.out.println("Effect: Hide NPC: " + effects[k][1]);
                        npcs[effects[k][1]].setVisible(false);
                        tileMap.setSolid(TileGrid.toIndex(npcs[effects[k][1]].getTileX(), npcs[effects[k][1]].getTileY() - 1), false);
                        break;
                    case 20:
                        System.out.println("Effect: Hide OBJ: " + effects[k][1]);
                        worldObjects[effects[k][1]].setVisible(false);
                        break;
                    case 21:
                        System.out.println("Effect: Show NPC: " + effects[k][1]);
                        npcs[effects[k][1]].setVisible(true);
                        tileMap.setSolid(TileGrid.toIndex(npcs[effects[k][1]].getTileX(), npcs[effects[k][1]].getTileY() - 1), true);
                        break;
                    case 22:
                        System.out.println("Effect: Show OBJ: " + effects[k][1]);
                        worldObjects[effects[k][1]].setVisible(true);
                        break;
                    case 23:
                        System.out.println("Effect: Changes hard info tile X: " + effects[k][1] + " Y: " + effects[k][2] + " Value: "
                                + (effects[k][3] == 0 ? "FALSE" : "TRUE"));
                        tileMap.setBlocked(effects[k][2] * tileMap.getWidth() + effects[k][1], effects[k][3] == 1);
                        break;
                    case 24:
                        System.out.println(" -- TODO -- Effect: PLAYER WINS");
                        playerWon = true;
                        break;
                    case 25:
                        System.out.println(" -- TODO -- Effect: PLAYER DEFEAT");
                        break;
                    case 26:
                        if (effects[k][1] >= 0) {
                            slideOffset = 88;
                            playMusic(objectiveMusic, true, false);
                            lastScrollTime = nowTime;
                            effectBlocking = true;
                        }
                        objectiveIndex = effects[k][1];
                        break;
                    case 27:
                        effectBlocking = true;
                        waitUntil = System.currentTimeMillis() + 750L;
                        break;
                    case 28:
                        startTransition(effects[k][1], player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 1, true);
                        effectBlocking = true;
                        break;
                    case 29:
                        startTransition(effects[k][1], player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 0, true);
                        effectBlocking = true;
                        break;
                    case 30:
                        cameraTargetX = effects[k][1] * 14;
                        cameraTargetY = effects[k][2] * 14;
                        effectBlocking = true;
                        break;
                    case 31:
                        cameraTargetX = worldObjects[effects[k][1]].getPixelX();
                        cameraTargetY = worldObjects[effects[k][1]].getPixelY();
                        effectBlocking = true;
                        break;
                    case 32:
                        cameraTargetX = npcs[effects[k][1]].getPixelX();
                        cameraTargetY = npcs[effects[k][1]].getPixelY();
                        effectBlocking = true;
                        break;
                    default:
                        System.out.println("WARNING: Effect " + effects[k][0] + " not implemented");
                        break;
                }
            }
            effectIndex = k;
            if (effectBlocking) {
                releaseInput();
            }
            if (effectIndex >= triggerEffects[triggerIndex].length && !effectBlocking) {
                setMenu(menuState, (byte) 9, (byte) 8, 1, false, gameState, 0);
                System.out.println("ProcessTriggers: gameState = INGAME_PLAYING");
                return;
            }
        } else {
            switch (currentEffectType) {
                case 9:
                case 27:
                    if (System.currentTimeMillis() >= waitUntil) {
                        effectBlocking = false;
                        bannerHeight = 0;
                        return;
                    }
                    break;
                case 28:
                case 29:
                    if (transitionKind == 0) {
                        effectBlocking = false;
                        return;
                    }
                    break;
                case 30:
                case 31:
                case 32:
                    effectBlocking = cameraMoving;
                    break;
                default:
                    break;
            }
        }
    }

    /** Operators 0-5 compare against a constant, 6-11 against another property. */
    private boolean compareProperty(int value, int operator, int operand) {
        switch (operator) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (compare(value, operator, operand)) {
                    return true;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (compare(value, operator - 6, propertyValues[operand])) {
                    return true;
                }
                break;
            default:
                System.out.println("Warning: Trigger T_C_CHECK_PROPERTY Evaluation " + operator + " not implemented yet");
                break;
        }
        return false;
    }

    private static boolean compare(int left, int operator, int right) {
        switch (operator) {
            case 0:
                if (left > right) {
                    return true;
                }
                break;
            case 1:
                if (left < right) {
                    return true;
                }
                break;
            case 2:
                if (left >= right) {
                    return true;
                }
                break;
            case 3:
                if (left <= right) {
                    return true;
                }
                break;
            case 4:
                if (left == right) {
                    return true;
                }
                break;
            case 5:
                if (left != right) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Opens a dialog box. Speaker/listener: NPC index, -100 for the player or
     * negative for none. Source 0 reads the menu strings, otherwise the level texts.
     */
    private static void showTextBox(int speaker, int listener, int textId, int nameId, int source) {
        String[] texts = source == 0 ? langStrings : levelStrings;
        setMenu(menuState, (byte) 1, (byte) 8, 1, false, gameState, 4);
        if (textId > texts.length - 1) {
            textId = texts.length - 1;
            System.out.println("ERROR in text. Function createTextBox");
        }
        frameInset = uiSprite.widths[0];
        frameBorder = uiSprite.heights[0];
        tailHeight = uiSprite.heights[4];
        dialogLine = 0;
        String name = "";
        if (speaker >= 0 && nameId >= 0) {
            name = langStrings[nameId + 57] + ": ";
        } else if (speaker == -100) {
            name = langStrings[57] + ": ";
        }
        textChars = (name + texts[textId]).toCharArray();
        textActive = true;
        if (speaker == -100) {
            interactA = player;
        } else if (speaker >= 0) {
            interactA = npcs[speaker];
        } else {
            interactA = null;
        }
        if (listener == -100) {
            interactB = player;
        } else if (listener >= 0) {
            interactB = npcs[listener];
        } else {
            interactB = null;
        }
        if (interactA != null && interactB != null) {
            if (interactA.getKind() == -100 && interactB.getKind() == -100) {
                interactA.setDirection((byte) 0);
                interactA.setAnimation((byte) 0, Walker.idleAnims[interactB.getDirection()], true);
            } else {
                if (interactA.getKind() == 1) {
                    savedStanceA = ((Actor) interactA).getStance();
                    savedDirectionA = interactA.getDirection();
                    savedAnimModeA = interactA.getAnimMode();
                }
                interactA.faceTarget(interactB.getPixelX(), interactB.getPixelY());
                if (interactA.getKind() == 1) {
                    interactA.setAnimation((byte) 0, (byte) 1, true);
                } else {
                    interactA.setAnimation((byte) 0, Walker.talkAnims[interactA.getDirection()], true);
                }
                if (interactB.getKind() == 1) {
                    savedStanceB = ((Actor) interactB).getStance();
                    savedDirectionB = interactB.getDirection();
                    savedAnimModeB = interactB.getAnimMode();
                }
                interactB.faceTarget(interactA.getPixelX(), interactA.getPixelY());
                if (interactB.getKind() == 1) {
                    interactB.setAnimation((byte) 0, (byte) 1, true);
                } else {
                    interactB.setAnimation((byte) 0, Walker.idleAnims[interactB.getDirection()], true);
                }
            }
        }
        dialogX = 0;
        dialogWidth = 175;
        short[][] lines = smallFontBold.wrap(textChars, dialogWidth - (frameInset << 1));
        pageCount = lines.length / 5;
        if (lines.length % 5 != 0) {
            pageCount++;
        }
        textState = 0;
    }

    /** Shows the next page (up to five lines) of the dialog, or starts closing it. */
    private static void nextDialogPage() {
        if (++dialogLine > pageCount) {
            textState = 5;
            return;
        }
        tailX = interactA.getPixelX() - (MapView.cameraX - viewOffsetX);
        if (interactA.getKind() == -100 && interactB != null && interactB.getKind() == -100) {
            if (interactA.getPixelX() - (MapView.cameraX - viewOffsetX) > 88) {
                tailFlipped = true;
                tailX = tailX - (uiSprite.widths[4] << 1);
            } else {
                tailFlipped = false;
                tailX = tailX + (3 * uiSprite.widths[4] >> 2);
            }
        } else if (interactA.getDirection() != 1 && interactA.getDirection() != 2) {
            tailFlipped = false;
            tailX = tailX + (3 * uiSprite.widths[4] >> 2);
        } else {
            tailFlipped = true;
            tailX = tailX - (uiSprite.widths[4] << 1);
        }
        dialogX = 0;
        dialogWidth = 175;
        short[][] lines = smallFontBold.wrap(textChars, dialogWidth - (frameInset << 1));
        int rows = dialogLine < pageCount ? 5 : lines.length - 5 * (pageCount - 1);
        dialogHeight = rows * smallFontBold.getHeight()
                + (rows - 1) * smallFontBold.getLineSpacing() + (frameBorder << 1) + tailHeight;
        int top = interactA.getPixelY() - interactA.getFrameHeight() - MapView.cameraY;
        if (dialogLine == 1) {
            if (top - dialogHeight < 0) {
                textAbove = false;
            } else {
                textAbove = true;
            }
        }
        if (textAbove) {
            dialogY = top - dialogHeight + 8;
            return;
        }
        dialogY = top + 17;
    }

    private void openPauseMenu() {
        AudioHub.getInstance();
        MidiPlayer.stop();
        releaseInput();
        setMenu((byte) 8, (byte) 1, (byte) 0, 0, true, 5, subState);
    }

    private static void releaseInput() {
        if (player != null && player.getState() == 1) {
            player.resetAnimation();
            player.targetX = player.getPixelX();
            player.targetY = player.getPixelY();
        }
        input.reset();
        resetKeys();
    }

    /** Fills an area with a translucent colour; in fade modes the alpha moves towards the target each call. */
    private static boolean drawFade(Graphics graphics, int color, int fromAlpha, int toAlpha, int mode, int x, int y, int width, int height) {
        int direction = mode;
        boolean finished = false;
        int rows = height / 26 + 1;
        int[] pixels = new int[572];
        int alpha;
        if (fadeAlpha != -1 && mode != FADE_NONE) {
            alpha = fadeAlpha;
        } else {
            alpha = fromAlpha;
        }
        if (mode == FADE_PULSE) {
            if (fadeDirection) {
                direction = FADE_IN;
            } else {
                direction = FADE_OUT;
                toAlpha = fromAlpha;
            }
        }
        if (direction == FADE_IN) {
            if ((alpha += fadeStep) > toAlpha) {
                alpha = toAlpha;
                finished = true;
            }
        } else if (direction == FADE_OUT && (alpha -= fadeStep) < toAlpha) {
            alpha = toAlpha;
            finished = true;
        }
        if (alpha > 255) {
            alpha = 255;
            finished = true;
        } else if (alpha <= 0) {
            alpha = 0;
            finished = true;
        }
        if (mode == FADE_PULSE && finished) {
            fadeDirection = !fadeDirection;
            finished = false;
        }
        if (direction != FADE_NONE) {
            fadeAlpha = alpha;
        }
        int argb = color | alpha << 24;
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 22; col++) {
                pixels[row * 22 + col] = argb;
            }
        }
        Image image = Image.createRGBImage(pixels, 22, 26, true);
        graphics.setClip(0, y, 176, height);
        for (int ty = y; ty < y + rows * 26; ty += 26) {
            for (int tx = 0; tx < 198; tx += 22) {
                graphics.drawImage(image, tx, ty, 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        return finished;
    }

    private static void advanceIntro(int step) {
        introTime = nowTime;
        introStep++;
    }

    private void askSound() {
        setMenu((byte) 4, (byte) 0, (byte) 0, 1, false, gameState, subState);
        if (Dialog.show(1, 1, langStrings[37].toCharArray(), null, bigFont, this, (byte) 5, (byte) 6, 17) == 1) {
            selectMenuItem(18);
            return;
        }
        selectMenuItem(19);
    }

    private void showSplash() {
        loading = true;
        progressValue = 0;
        progressMax = 3;
        flushFrame();
        ResourceLoader.get();
        splashImage = ResourceLoader.loadImage("splash.png");
        flushFrame();
        loadBackground();
        if (smallFontBold == null) {
            smallFontBold = new BitmapFont(ResourceLoader.get().read("smallfontb.ajo"), 0);
        }
        if (smallFontWhite == null) {
            smallFontWhite = new BitmapFont(ResourceLoader.get().read("smallfontw.ajo"), 0);
        }
        flushFrame();
        loading = false;
        splashStart = nowTime;
        setMenu((byte) 0, (byte) 0, (byte) 0, 1, false, 1, subState);
        lastFlashTime = nowTime;
    }

    /** Switches menu/game state, optionally pushing the current one on the back stack. */
    private static void setMenu(byte state, byte leftKey, byte rightKey, int mode, boolean push, int newGameState, int newSubState) {
        if (state == 0 && newGameState == 3 || newGameState == 4 && newSubState == 0) {
            backIndex = -1;
        }
        if (push) {
            byte cursorMode = (byte) MenuCursor.cursorType;
            if (backIndex < 14) {
                backIndex++;
                System.out.println("indexBack: " + backIndex);
                int pos = backIndex << 3;
                backStack[pos] = menuState;
                pos++;
                backStack[pos] = leftSoftKey;
                pos++;
                backStack[pos] = rightSoftKey;
                pos++;
                backStack[pos] = menuCursor.selectedIndex;
                pos++;
                backStack[pos] = menuCursor.scrollOffset;
                pos++;
                backStack[pos] = gameState;
                pos++;
                backStack[pos] = subState;
                pos++;
                backStack[pos] = cursorMode;
            }
        }
        menuState = state;
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
        gameState = (byte) newGameState;
        subState = (byte) newSubState;
        int itemCount;
        int itemHeight;
        if (mode == 1) {
            itemCount = 0;
            itemHeight = 0;
            menuItems = null;
        } else {
            switch (menuState) {
                case 3:
                case 16:
                    menuItems = Mid.languageItems;
                    break;
                case 8:
                    menuItems = menuItemTables[menuState];
                    break;
                case 15:
                    menuItems = ownedItemIds;
                    break;
                default:
                    menuItems = menuItemTables[menuState];
                    break;
            }
            switch (gameState) {
                case 2:
                case 5:
                    menuRect[0] = 0;
                    menuRect[1] = 44;
                    menuRect[2] = 176;
                    menuRect[3] = 120;
                    break;
                default:
                    menuRect[0] = 2;
                    menuRect[1] = 124;
                    menuRect[2] = 172;
                    menuRect[3] = 84;
                    break;
            }
            itemCount = menuItems.length;
            itemHeight = bigFont.getHeight();
        }
        MenuCursor.cursorType = mode;
        if (mode != 1) {
            int[] heights = new int[itemCount];
            for (int k = 0; k < itemCount; k++) {
                heights[k] = itemHeight;
            }
            menuCursor.init(mode, menuRect, heights, 4, true, 0);
        }
        textScroll = -88;
    }

    private static void goBack() {
        int pos = backIndex << 3;
        menuState = (byte) backStack[pos];
        pos++;
        leftSoftKey = (byte) backStack[pos];
        pos++;
        rightSoftKey = (byte) backStack[pos];
        pos++;
        int selected = backStack[pos];
        pos++;
        pos++;
        gameState = (byte) backStack[pos];
        pos++;
        subState = (byte) backStack[pos];
        pos++;
        int mode = backStack[pos];
        backIndex--;
        setMenu(menuState, leftSoftKey, rightSoftKey, mode, false, gameState, subState);
        menuCursor.setIndex(selected);
    }

    public static void playMusic(byte id, boolean restart, boolean loop) {
        if (Mid.soundEnabled && id != -1) {
            musicLoops = loop;
            musicId = id;
            AudioHub.getInstance();
            MidiPlayer.stop();
            AudioHub.getInstance().play(id, musicLoops);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!loading) {
            input.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading) {
            input.keyReleased(keyCode);
        }
    }

    private static void handleKeyRelease(char key) {
        switch (key) {
            case '\u0002':
            case '5':
                releaseKey((byte) 4);
                break;
            case '\u0003':
            case '4':
                releaseKey((byte) 2);
                player.resetAnimation();
                return;
            case '\u0004':
            case '6':
                releaseKey((byte) 3);
                player.resetAnimation();
                return;
            case '\u0005':
            case '2':
                releaseKey((byte) 0);
                player.resetAnimation();
                return;
            case '\u0006':
            case '8':
                releaseKey((byte) 1);
                player.resetAnimation();
                return;
            default:
                break;
        }
    }

    private void selectMenuItem(int item) {
        switch (menuState) {
            case 3:
                setLanguage(item, true);
                askSound();
                return;
            case 6:
                switch (item) {
                    case 18:
                        Mid.soundEnabled = true;
                        if (gameState != 3 && gameState != 0) {
                            break;
                        }
                        playMusic(menuMusic, true, true);
                        break;
                    case 19:
                        Mid.soundEnabled = false;
                        AudioHub.getInstance();
                        MidiPlayer.stop();
                        break;
                    default:
                        break;
                }
                goBack();
                return;
            case 16:
                loading = true;
                progressMax = 3;
                progressValue = 0;
                flushFrame();
                setLanguage(item, true);
                goBack();
                flushFrame();
                loading = false;
                return;
            default:
                switch (item) {
                    case 6:
                        loadGame();
                        if (saveExists) {
                            setMenu((byte) 1, (byte) 1, (byte) 3, 0, true, gameState, subState);
                            break;
                        }
                        newGame();
                        break;
                    case 7:
                        setMenu((byte) 2, (byte) 1, (byte) 3, 0, true, gameState, subState);
                        break;
                    case 8:
                        setMenu((byte) 13, (byte) 0, (byte) 3, 1, true, gameState, subState);
                        if (Mid.gmgEnabled) {
                            try {
                                if (Dialog.show(0, 1, langStrings[38].toCharArray(), langStrings[8].toCharArray(), smallFontWhite, this, (byte) 1,
                                        (byte) 3, 3) == 1) {
                                    paintEnabled = false;
                                    pauseEnabled = false;
                                    Mid.instance.platformRequest(Mid.gmgUrl);
                                    quitRequested = true;
                                    break;
                                }
                                goBack();
                                break;
                            } catch (Exception e) {
                                goBack();
                                paintEnabled = true;
                                pauseEnabled = true;
                                quitRequested = false;
                                break;
                            }
                        }
                        Dialog.show(0, 1, replaceAll(langStrings[39], "$MGINFOURL", Mid.gmgUrl).toCharArray(), langStrings[8].toCharArray(), smallFontWhite, this,
                                (byte) 0, (byte) 3, 3);
                        goBack();
                        break;
                    case 9: {
                        String text = langStrings[24] + langStrings[26];
                        setMenu((byte) 5, (byte) 0, (byte) 3, 0, true, gameState, subState);
                        if (gameState == 5) {
                            Dialog.show(0, 2, text.toCharArray(), langStrings[9].toCharArray(), smallFontWhite, this, (byte) 0, (byte) 3, 3);
                        } else {
                            Dialog.show(0, 1, text.toCharArray(), langStrings[9].toCharArray(), smallFontWhite, this, (byte) 0, (byte) 3, 3);
                        }
                        goBack();
                        break;
                    }
                    case 10:
                        setMenu((byte) 7, (byte) 0, (byte) 3, 0, true, gameState, subState);
                        Dialog.show(0, 1,
                                (langStrings[0] + "\nV " + Mid.version + langStrings[28]).toCharArray(),
                                langStrings[10].toCharArray(), smallFontWhite, this, (byte) 0, (byte) 3, 3);
                        goBack();
                        break;
                    case 11:
                    case 32:
                        if (gameState == 5) {
                            if (Dialog.show(1, 2, langStrings[15].toCharArray(), langStrings[32].toCharArray(), smallFontWhite, this, (byte) 5,
                                    (byte) 3, 3) == 1) {
                                loading = true;
                                progressMax = 3;
                                progressValue = 0;
                                flushFrame();
                                AudioHub.getInstance();
                                MidiPlayer.stop();
                                clearLevel(true);
                                unloadSprites();
                                System.gc();
                                flushFrame();
                                loadBackground();
                                flushFrame();
                                setMenu((byte) 0, (byte) 1, (byte) 0, 0, true, 3, subState);
                                loading = false;
                                playMusic(menuMusic, true, true);
                            }
                            break;
                        }
                        setMenu((byte) 17, (byte) 0, (byte) 0, 1, true, gameState, subState);
                        if (Dialog.show(1, 1, langStrings[40].toCharArray(), langStrings[11].toCharArray(), smallFontWhite, this, (byte) 5, (byte) 3, 3)
                                == 1) {
                            running = false;
                            break;
                        }
                        goBack();
                        break;
                    case 12:
                        if (Dialog.show(1, 1, langStrings[14].toCharArray(), langStrings[6].toCharArray(), smallFontWhite, this, (byte) 5, (byte) 6,
                                3) == 1) {
                            Mid.clearRecordStore("gd");
                            newGame();
                        }
                        break;
                    case 13:
                        loading = true;
                        progressMax = 12;
                        progressValue = 0;
                        flushFrame();
                        loadGame();
                        enterLevel();
                        startTransition(2, player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 1, true);
                        flushFrame();
                        loading = false;
                        break;
                    case 16:
                        setMenu((byte) 6, (byte) 1, (byte) 3, 0, true, gameState, subState);
                        break;
                    case 17:
                        setMenu((byte) 16, (byte) 1, (byte) 3, 0, true, gameState, subState);
                        break;
                    case 18:
                        Mid.soundEnabled = true;
                        if (gameState == 3 || gameState == 0) {
                            playMusic(menuMusic, true, true);
                        }
                        switch (menuState) {
                            case 4:
                                showSplash();
                                break;
                            case 6:
                                goBack();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        Mid.soundEnabled = false;
                        AudioHub.getInstance();
                        MidiPlayer.stop();
                        switch (menuState) {
                            case 4:
                                showSplash();
                                break;
                            case 6:
                                goBack();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 29:
                        if (Mid.soundEnabled && minigameState == 1) {
                            playMusic(minigameMusic, true, true);
                        }
                        if (Mid.soundEnabled && currentEffectType == 26) {
                            playMusic(objectiveMusic, true, false);
                        }
                        goBack();
                        break;
                    case 30:
                        System.out.println("objectiveIndex:" + objectiveIndex);
                        Dialog.show(0, 2, objectiveIndex >= 0 ? levelStrings[objectiveIndex].toUpperCase().toCharArray() : langStrings[50].toUpperCase().toCharArray(),
                                langStrings[30].toCharArray(), smallFontWhite, this, (byte) 0, (byte) 3, 3);
                        break;
                    case 31:
                        showInventory(false);
                        break;
                    default:
                        break;
                }
                // Inventory entries (76..100) select an item to use
                if (item >= 76 && gameState != 5 && item <= 100) {
                    int itemId = item - 76;
                    for (int k = 0; k < itemOwned.length; k++) {
                        if (k == itemId && itemOwned[k]) {
                            pickedItem = k;
                            actionChosen = true;
                            setMenu(menuState, (byte) 0, (byte) 3, 1, false, 4, 0);
                            return;
                        }
                    }
                }
                return;
        }
    }

    private void newGame() {
        AudioHub.getInstance();
        MidiPlayer.stop();
        musicId = -1;
        loading = true;
        progressMax = 12;
        progressValue = 0;
        flushFrame();
        propertyValues = new int[20];
        itemOwned = new boolean[24];
        roomIndex = 0;
        popularity = 0;
        detention = 0;
        player = new Walker(0, 0);
        objectiveIndex = -1;
        enterLevel();
        int[] start = tileMap.getMarker(0);
        player.setPixelX(start[0]);
        player.setPixelY(start[1]);
        player.updateGlobals();
        player.setDirection((byte) start[2]);
        player.setAnimation((byte) 0, Walker.idleAnims[player.getDirection()], true);
        resetTransition();
        startTransition(2, player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 1, false);
        flushFrame();
        loading = false;
    }

    /** Shows the owned items either as a selectable menu or as a plain list. */
    private void showInventory(boolean asMenu) {
        int count = 0;
        for (int k = 0; k < itemOwned.length; k++) {
            if (itemOwned[k]) {
                count++;
            }
        }
        if (asMenu) {
            ownedItemIds = new short[count];
        }
        int next = 0;
        String text = "";
        for (int k = 0; k < itemOwned.length; k++) {
            if (itemOwned[k]) {
                if (asMenu) {
                    ownedItemIds[next] = (short) (k + 76);
                    next++;
                } else {
                    text = text + langStrings[k + 76] + '\n';
                }
            }
        }
        if (count == 0) {
            asMenu = false;
        }
        if (asMenu) {
            if (count == 0) {
                setMenu((byte) 15, (byte) 1, (byte) 3, 1, true, 2, subState);
                return;
            }
            setMenu((byte) 15, (byte) 1, (byte) 3, 0, true, 2, subState);
            return;
        }
        if (count == 0) {
            setMenu(menuState, leftSoftKey, rightSoftKey, 1, true, 2, subState);
            Dialog.show(1, 2, langStrings[49].toUpperCase().toCharArray(), langStrings[31].toCharArray(), smallFontWhite, this, (byte) 0, (byte) 3, 3);
            goBack();
            return;
        }
        Dialog.show(1, 2, text.toCharArray(), langStrings[31].toCharArray(), bigFont, this, (byte) 0, (byte) 3, 3);
    }

    /** Main loop: fixed 40 ms logic steps, repaint after each batch of steps. */
    public final void gameLoop() {
        input.reset();
        lastTick = System.currentTimeMillis();
        tickRemainder = 0;
        running = true;
        while (running && !quitRequested) {
            frameDone = false;
            tickRemainder = (int) (tickRemainder + elapsed());
            while (tickRemainder >= 40 && running) {
                frameDone = true;
                nowTime += 40L;
                switch (transitionKind) {
                    case 1:
                        switch (transitionPhase) {
                            case 0:
                                transitionX = (int) ((nowTime - transitionStart) * transitionCenterX / transitionSpan);
                                transitionY = (int) ((nowTime - transitionStart) * transitionCenterY / transitionSpan);
                                transitionRight = (int) ((nowTime - transitionStart) * (176 - transitionCenterX) / transitionSpan);
                                transitionBottom = (int) ((nowTime - transitionStart) * (208 - transitionCenterY) / transitionSpan);
                                transitionRight = 176 - transitionRight;
                                transitionBottom = 208 - transitionBottom;
                                if (transitionX >= transitionCenterX) {
                                    transitionKind = 0;
                                    transitionBlocking = false;
                                }
                                break;
                            case 1:
                                transitionX = (int) ((nowTime - transitionStart) * transitionCenterX / transitionSpan);
                                transitionY = (int) ((nowTime - transitionStart) * transitionCenterY / transitionSpan);
                                transitionX = transitionCenterX - transitionX;
                                transitionY = transitionCenterY - transitionY;
                                transitionRight = transitionCenterX + (int) ((nowTime - transitionStart) * (176 - transitionCenterX) / transitionSpan);
                                transitionBottom = transitionCenterY + (int) ((nowTime - transitionStart) * (208 - transitionCenterY) / transitionSpan);
                                if (transitionX <= 0) {
                                    transitionKind = 0;
                                    transitionBlocking = false;
                                }
                                break;
                            case 2:
                                transitionX = (int) ((nowTime - transitionStart) * transitionCenterX / transitionSpan);
                                transitionY = (int) ((nowTime - transitionStart) * transitionCenterY / transitionSpan);
                                transitionRight = (int) ((nowTime - transitionStart) * (176 - transitionCenterX) / transitionSpan);
                                transitionBottom = (int) ((nowTime - transitionStart) * (208 - transitionCenterY) / transitionSpan);
                                transitionRight = 176 - transitionRight;
                                transitionBottom = 208 - transitionBottom;
                                if (transitionX >= transitionCenterX) {
                                    transitionStart = nowTime;
                                    transitionPhase = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (transitionPhase) {
                            case 0:
                                if ((transitionX = 176 - (int) ((nowTime - transitionStart) * 176L / transitionSpan2)) <= 0) {
                                    transitionKind = 0;
                                    transitionBlocking = false;
                                }
                                break;
                            case 1:
                                if ((transitionX = (int) ((nowTime - transitionStart) * 176L / transitionSpan2)) >= 176) {
                                    transitionKind = 0;
                                    transitionBlocking = false;
                                }
                                break;
                            case 2:
                                if ((transitionX = 176 - (int) ((nowTime - transitionStart) * 176L / transitionSpan2)) <= 0) {
                                    transitionStart = nowTime;
                                    transitionPhase = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (!transitionBlocking) {
                    if (input != null && !loading) {
                        if (keyAny) {
                            if (gameState == 4 && player != null) {
                                if (keyHeld[0] == 1) {
                                    player.move((byte) 1);
                                } else if (keyHeld[1] == 1) {
                                    player.move((byte) 0);
                                } else if (keyHeld[2] == 1) {
                                    player.move((byte) 2);
                                } else if (keyHeld[3] == 1) {
                                    player.move((byte) 3);
                                }
                            }
                        }
                        while (input.hasEvent) {
                            pendingKey = input.nextKey();
                            switch (input.eventType) {
                                case 0: {
                                    char key = pendingKey;
                                    menuKeys: switch (gameState) {
                                        case 2:
                                        case 3:
                                        case 5:
                                            menuCursor.handleKey(key, nowTime);
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    if (menuItems != null) {
                                                        selectMenuItem(menuItems[menuCursor.selectedIndex]);
                                                        break;
                                                    }
                                                    if (leftSoftKey != 0) {
                                                        switch (menuState) {
                                                            case 15:
                                                                goBack();
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (rightSoftKey != 0) {
                                                        switch (gameState) {
                                                            case 2:
                                                                break;
                                                            case 3:
                                                                goBack();
                                                                break menuKeys;
                                                            case 5:
                                                                if (backIndex < 1) {
                                                                    selectMenuItem(29);
                                                                    break menuKeys;
                                                                }
                                                                break;
                                                            default:
                                                                break menuKeys;
                                                        }
                                                        goBack();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (subState) {
                                                case 0:
                                                    switch (key) {
                                                        case '\0':
                                                        case '\u0002':
                                                        case '5':
                                                            if (suggestedAction != -1) {
                                                                actionIndex = suggestedAction;
                                                            }
                                                            releaseInput();
                                                            setMenu(menuState, (byte) 1, (byte) 3, 1, true, gameState, 2);
                                                            actionMenuState = 0;
                                                            break;
                                                        case '\u0001':
                                                            openPauseMenu();
                                                            break;
                                                        case '\u0003':
                                                        case '4':
                                                            pressKey((byte) 2);
                                                            player.move((byte) 2);
                                                            break;
                                                        case '\u0004':
                                                        case '6':
                                                            pressKey((byte) 3);
                                                            player.move((byte) 3);
                                                            break;
                                                        case '\u0005':
                                                        case '2':
                                                            pressKey((byte) 0);
                                                            player.move((byte) 1);
                                                            break;
                                                        case '\u0006':
                                                        case '8':
                                                            pressKey((byte) 1);
                                                            player.move((byte) 0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    switch (key) {
                                                        case '\0':
                                                        case '\u0001':
                                                        case '\u0002':
                                                        case '5':
                                                            switch (minigameState) {
                                                                case 0:
                                                                    if (key == '\u0001') {
                                                                        gestureTurningRight = false;
                                                                        gestureTurningLeft = false;
                                                                        gestureCurrent = gestureNext;
                                                                        gestureLeft = gestureCurrent == 0 ? 2 : gestureCurrent - 1;
                                                                        gestureRight = gestureCurrent == 2 ? 0 : gestureCurrent + 1;
                                                                        gestureSlide = 0;
                                                                        goBack();
                                                                        break;
                                                                    }
                                                                    if (!gestureTurningLeft && !gestureTurningRight) {
                                                                        setMenu(menuState, (byte) 1, (byte) 8, 1, false, gameState, subState);
                                                                        gestureAngle = MathUtil.random(0, 360);
                                                                        minigameState = 1;
                                                                        playMusic(minigameMusic, true, true);
                                                                    }
                                                                    break;
                                                                case 1:
                                                                    if (key == '\u0001') {
                                                                        openPauseMenu();
                                                                        break;
                                                                    }
                                                                    nextBeatTime = nowTime + 800L;
                                                                    gestureHit = swingX > -14 && swingX < 14;
                                                                    minigameState = 2;
                                                                    AudioHub.getInstance();
                                                                    MidiPlayer.stop();
                                                                    musicId = -1;
                                                                    break;
                                                                case 2:
                                                                case 3:
                                                                    if (key == '\u0001') {
                                                                        openPauseMenu();
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case '\u0003':
                                                        case '4':
                                                            if (!gestureTurningLeft && !gestureTurningRight && minigameState == 0) {
                                                                gestureTurningLeft = true;
                                                                gestureNext = gestureCurrent == 2 ? 0 : gestureCurrent + 1;
                                                            }
                                                            break;
                                                        case '\u0004':
                                                        case '6':
                                                            if (!gestureTurningLeft && !gestureTurningRight && minigameState == 0) {
                                                                gestureTurningRight = true;
                                                                gestureNext = gestureCurrent == 0 ? 2 : gestureCurrent - 1;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (key) {
                                                        case '\0':
                                                        case '\u0002':
                                                        case '5':
                                                            switch (actionMenuState) {
                                                                case 2:
                                                                    if (!actionTurningRight && !actionTurningLeft) {
                                                                        switch (actionIndex) {
                                                                            case 2:
                                                                                showInventory(true);
                                                                                break;
                                                                            case 3:
                                                                                setMenu(menuState, (byte) 1, (byte) 3, 1, true, gameState, 1);
                                                                                minigameState = 0;
                                                                                break;
                                                                            default:
                                                                                setMenu(menuState, (byte) 1, (byte) 8, 1, false, gameState, 0);
                                                                                actionChosen = true;
                                                                                break;
                                                                        }
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        case '\u0001':
                                                            actionMenuState = 3;
                                                            break;
                                                        case '\u0003':
                                                        case '4':
                                                            if (!actionTurningLeft && !actionTurningRight && actionMenuState == 2) {
                                                                actionTurningLeft = true;
                                                            }
                                                            break;
                                                        case '\u0004':
                                                        case '6':
                                                            if (!actionTurningLeft && !actionTurningRight && actionMenuState == 2) {
                                                                actionTurningRight = true;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                case 4:
                                                    switch (key) {
                                                        case '\0':
                                                        case '\u0002':
                                                        case '5':
                                                            if (textActive && textState == 4) {
                                                                nextDialogPage();
                                                                break;
                                                            }
                                                            if (effectBlocking && (currentEffectType == 26 || currentEffectType == 6)) {
                                                                effectBlocking = false;
                                                            }
                                                            break;
                                                        case '\u0001':
                                                            openPauseMenu();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    input.eventType = -100;
                                    continue;
                                }
                                case 1:
                                    switch (gameState) {
                                        case 4:
                                            switch (subState) {
                                                case 0:
                                                    handleKeyRelease(pendingKey);
                                                    break;
                                                case 3:
                                                    handleKeyRelease(pendingKey);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    input.eventType = -100;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    if (resumePending) {
                        Dialog.showBlocking(1, 5, langStrings[27].toCharArray(), langStrings[41].toCharArray(), bigFont, Mid.canvas, (byte) 1, (byte) 0, 3);
                        resumePending = false;
                    } else {
                        switch (gameState) {
                            case 0:
                                switch (introStep) {
                                    case 0:
                                        loading = true;
                                        progressMax = 2;
                                        progressValue = 0;
                                        flushFrame();
                                        ResourceLoader.get();
                                        studioLogo = ResourceLoader.loadImage("studiox.png");
                                        ResourceLoader.get();
                                        gameLogo = ResourceLoader.loadImage("bradalor.png");
                                        flushFrame();
                                        loading = false;
                                        advanceIntro(1);
                                        break;
                                    case 1:
                                    case 4:
                                        if (introDone && nowTime - introTime > 3000L) {
                                            advanceIntro(1);
                                        }
                                        break;
                                    case 3:
                                        if (introDone && nowTime - introTime > 500L) {
                                            advanceIntro(1);
                                        }
                                        break;
                                    case 6:
                                        loading = true;
                                        progressMax = 9;
                                        progressValue = 0;
                                        flushFrame();
                                        studioLogo = null;
                                        gameLogo = null;
                                        System.gc();
                                        flushFrame();
                                        flushFrame();
                                        AudioHub.getInstance();
                                        menuMusic = MidiPlayer.findTrack("menu.mid");
                                        flushFrame();
                                        AudioHub.getInstance();
                                        minigameMusic = MidiPlayer.findTrack("minigame.mid");
                                        flushFrame();
                                        AudioHub.getInstance();
                                        objectiveMusic = MidiPlayer.findTrack("objective.mid");
                                        flushFrame();
                                        flushFrame();
                                        AudioHub.getInstance();
                                        flushFrame();
                                        bigFont = new BitmapFont(ResourceLoader.get().read("bigfont.ajo"), 0);
                                        uiSprite = new SpriteSet(ResourceLoader.get().read("ui.ajo"), 0, 1, true, false);
                                        uiMenuSprite = new SpriteSet(ResourceLoader.get().read("uim.ajo"), 0, 1, true, false);
                                        if (backdropSprite == null) {
                                            backdropSprite = new SpriteSet(ResourceLoader.get().read("mbg.ajo"), 0, 1, true, false);
                                        }
                                        menuCursor = new MenuCursor();
                                        flushFrame();
                                        loading = false;
                                        if (Mid.language != -1) {
                                            setLanguage(Mid.language, true);
                                            askSound();
                                            break;
                                        }
                                        Mid.language = 0;
                                        setLanguage(0, true);
                                        setMenu((byte) 3, (byte) 1, (byte) 0, 0, true, 3, subState);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (nowTime - splashStart > 3000L) {
                                    splashImage = null;
                                    System.gc();
                                    setMenu((byte) 0, (byte) 1, (byte) 0, 0, true, 3, subState);
                                }
                                break;
                            case 2:
                            case 3:
                            case 5:
                                textScroll = textScroll < 0 ? textScroll + 18 : 0;
                                break;
                            case 4: {
                                if (textActive) {
                                    switch (textState) {
                                        case 0:
                                            cameraTargetX = interactA.getPixelX();
                                            cameraTargetY = interactA.getPixelY();
                                            cameraMoving = true;
                                            textState = 1;
                                            break;
                                        case 1:
                                            if (!cameraMoving) {
                                                textState = 2;
                                            }
                                            break;
                                        case 2:
                                            nextDialogPage();
                                            textSavedX = dialogX;
                                            textSavedW = dialogWidth;
                                            dialogX += dialogWidth >> 1;
                                            dialogWidth = 0;
                                            textState = 3;
                                            break;
                                        case 3:
                                            dialogX -= 30;
                                            dialogWidth += 60;
                                            if (dialogX < textSavedX) {
                                                dialogX = textSavedX;
                                                dialogWidth = textSavedW;
                                                textState = 4;
                                            }
                                            break;
                                        case 5:
                                            dialogX += 30;
                                            if ((dialogWidth -= 60) < frameInset << 1) {
                                                if (interactA != null && interactB != null) {
                                                    if (interactA.getKind() == 1) {
                                                        interactA.setDirection(savedDirectionA);
                                                        interactA.setAnimation(savedAnimModeA, savedStanceA, true);
                                                    }
                                                    if (interactB.getKind() == 1) {
                                                        interactB.setDirection(savedDirectionB);
                                                        interactB.setAnimation(savedAnimModeB, savedStanceB, true);
                                                    }
                                                }
                                                textActive = false;
                                                textState = 2;
                                                if (effectBlocking) {
                                                    setMenu(menuState, (byte) 9, (byte) 8, 1, false, 4, 3);
                                                    effectBlocking = false;
                                                    break;
                                                }
                                                setMenu(menuState, (byte) 9, (byte) 8, 1, false, 4, 0);
                                                minigameState = 0;
                                                actionMenuState = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (subState == 0) {
                                    cameraTargetX = player.getPixelX();
                                    cameraTargetY = player.getPixelY();
                                }
                                // Ease the camera towards its target in even steps
                                int stepX = cameraTargetX - cameraX >> 2;
                                int stepY = cameraTargetY - cameraY >> 2;
                                if (stepX % 2 != 0) {
                                    stepX--;
                                }
                                if (stepY % 2 != 0) {
                                    stepY--;
                                }
                                cameraX += stepX;
                                cameraY += stepY;
                                cameraMoving = stepX != 0 || stepY != 0;
                                MapView.centerOn(cameraX, cameraY);
                                switch (subState) {
                                    case 0:
                                        if (entryMarker >= 0 && transitionKind == 0) {
                                            loading = true;
                                            progressMax = 10;
                                            progressValue = 0;
                                            flushFrame();
                                            clearLevel(false);
                                            enterLevel();
                                            int[] entry = tileMap.getMarker(entryMarker);
                                            player.setPixelX(entry[0]);
                                            player.setPixelY(entry[1]);
                                            player.updateGlobals();
                                            player.setDirection((byte) entry[2]);
                                            player.setAnimation((byte) 0, Walker.idleAnims[player.getDirection()], true);
                                            MapView.centerOn(cameraX, cameraY);
                                            flushFrame();
                                            saveGame(true);
                                            tileMap.clearMarkers();
                                            flushFrame();
                                            loading = false;
                                            resetTransition();
                                            startTransition(2, player.getPixelX() - (MapView.cameraX - viewOffsetX), player.getPixelY() - (player.getHeight() >> 1) - MapView.cameraY, 1, true);
                                            entryMarker = -1;
                                            break;
                                        }
                                        if (playerWon) {
                                            clearLevel(true);
                                            unloadSprites();
                                            loadBackground();
                                            Mid.clearRecordStore("gd");
                                            setMenu((byte) 0, (byte) 1, (byte) 0, 0, false, 3, subState);
                                            if (Mid.soundEnabled) {
                                                playMusic(menuMusic, true, true);
                                            }
                                            playerWon = false;
                                            break;
                                        }
                                        MapView.tick();
                                        if (triggerEnabled != null) {
                                            int fired = -1;
                                            suggestedAction = -1;
                                            triggerPlayerX = player.getPixelX();
                                            triggerPlayerY = player.getPixelY();
                                            boolean allMet = true;
                                            actionHint = false;
                                            for (int t = 0; t < triggerEnabled.length && fired < 0; t++) {
                                                if (triggerEnabled[t]) {
                                                    allMet = true;
                                                    for (int k = 0; k < triggerConditions[t].length && allMet; k++) {
                                                        int[] condition = triggerConditions[t][k];
                                                        boolean met = true;
                                                        switch (condition[0]) {
                                                            case 0:
                                                                break;
                                                            case 1:
                                                                if (triggerPlayerX >= condition[1] && triggerPlayerX <= condition[1] + condition[3]
                                                                        && triggerPlayerY >= condition[2] && triggerPlayerY <= condition[2] + condition[4]) {
                                                                    break;
                                                                }
                                                                met = false;
                                                                break;
                                                            case 2:
                                                                if (triggerPlayerX >= condition[1] && triggerPlayerX <= condition[1] + condition[3]
                                                                        && triggerPlayerY >= condition[2] && triggerPlayerY <= condition[2] + condition[4]) {
                                                                    actionHint = true;
                                                                    met = actionChosen;
                                                                    break;
                                                                }
                                                                met = false;
                                                                break;
                                                            case 3:
                                                                if (pickedItem == condition[1]) {
                                                                    met = true;
                                                                    break;
                                                                }
                                                                met = false;
                                                                if (itemOwned[condition[1]]) {
                                                                    actionHint = true;
                                                                }
                                                                break;
                                                            case 4:
                                                                met = compareProperty(propertyValues[condition[1]], condition[2], condition[3]);
                                                                break;
                                                            case 5:
                                                                met = compareProperty(popularity, condition[1], condition[2]);
                                                                break;
                                                            case 6:
                                                                met = compareProperty(detention, condition[1], condition[2]);
                                                                break;
                                                            case 7:
                                                                if (minigameState == 4) {
                                                                    System.out.println("gesture_state: " + minigameState);
                                                                    System.out.println("gesture_current: " + gestureCurrent);
                                                                    System.out.println("condition[2]: " + condition[2]);
                                                                    if (gestureCurrent == condition[2]) {
                                                                        System.out.println("GESTURE OK: " + gestureCurrent);
                                                                        met = true;
                                                                        break;
                                                                    }
                                                                    actionHint = true;
                                                                    met = false;
                                                                    break;
                                                                }
                                                                actionHint = true;
                                                                met = false;
                                                                break;
                                                            case 8:
                                                                met = triggerEnabled[condition[1]];
                                                                break;
                                                            case 9:
                                                                if (actionChosen) {
                                                                    met = actionIndex == 1;
                                                                    break;
                                                                }
                                                                met = false;
                                                                actionHint = true;
                                                                suggestedAction = 1;
                                                                break;
                                                            case 10:
                                                                if (actionChosen) {
                                                                    met = actionIndex == 0;
                                                                    break;
                                                                }
                                                                met = false;
                                                                actionHint = true;
                                                                suggestedAction = 0;
                                                                break;
                                                            default:
                                                                System.out.println("Warning: Unknown condition " + condition[0]);
                                                                break;
                                                        }
                                                        if (!met) {
                                                            allMet = false;
                                                        }
                                                    }
                                                    if (allMet) {
                                                        System.out.println("TRIGGER " + t + " CUMPLIDO !!!");
                                                        fired = t;
                                                        releaseInput();
                                                    }
                                                }
                                            }
                                            // An action that triggered nothing gets a generic remark
                                            if (actionChosen && !allMet) {
                                                int text = MathUtil.random(118 + (actionIndex << 2), 118 + (actionIndex << 2) + 4 - 1);
                                                if (actionIndex == 0 || actionIndex == 1 || actionIndex == 2) {
                                                    showTextBox(-100, -100, text, -1, 0);
                                                }
                                            }
                                            actionChosen = false;
                                            if (minigameState == 4) {
                                                minigameState = 0;
                                                if (fired < 0) {
                                                    reactToGesture();
                                                }
                                            }
                                            pickedItem = -1;
                                            if (fired != -1) {
                                                setMenu(menuState, leftSoftKey, rightSoftKey, 1, false, gameState, 3);
                                                triggerIndex = fired;
                                                effectIndex = 0;
                                                System.out.println("Trigger executed!!!!!!!");
                                                runEffects();
                                            }
                                        }
                                        if (detention > 100) {
                                            System.out.println("DETENTION !!!!!!!");
                                        }
                                        break;
                                    case 1:
                                        MapView.tick();
                                        switch (minigameState) {
                                            case 0:
                                                swingX = player.getPixelX() - (MapView.cameraX - viewOffsetX) + (55 * MathUtil.sin(gestureAngle) >> 10);
                                                if ((gestureAngle += 10) > 360) {
                                                    gestureAngle -= 360;
                                                }
                                                gestureAngleFold = gestureAngle > 180 ? 360 - gestureAngle : gestureAngle;
                                                swingY = player.getTop() - MapView.cameraY - MathUtil.abs(16 * MathUtil.cos(gestureAngleFold) >> 10);
                                                if (gestureTurningRight || gestureTurningLeft) {
                                                    gestureSlide += 44 - gestureSlide >> 2;
                                                    if (44 - gestureSlide <= 3) {
                                                        gestureTurningRight = false;
                                                        gestureTurningLeft = false;
                                                        gestureCurrent = gestureNext;
                                                        gestureLeft = gestureCurrent == 0 ? 2 : gestureCurrent - 1;
                                                        gestureRight = gestureCurrent == 2 ? 0 : gestureCurrent + 1;
                                                        gestureSlide = 0;
                                                    }
                                                }
                                                if (nowTime > nextBeatTime) {
                                                    nextBeatTime = nowTime + 80L;
                                                    gestureBeat += gestureBeat >= 3 ? -3 : 1;
                                                }
                                                break;
                                            case 1:
                                                swingX = 55 * MathUtil.sin(gestureAngle) >> 10;
                                                if ((gestureAngle += 10) > 360) {
                                                    gestureAngle -= 360;
                                                }
                                                gestureAngleFold = gestureAngle > 180 ? 360 - gestureAngle : gestureAngle;
                                                swingY = MathUtil.abs(16 * MathUtil.cos(gestureAngleFold) >> 10);
                                                break;
                                            case 2:
                                                if (nowTime > nextBeatTime) {
                                                    if (gestureHit) {
                                                        setMenu(menuState, (byte) 0, (byte) 8, 1, false, gameState, subState);
                                                        minigameState = 3;
                                                        player.setState((byte) 2, MapView.tickTime);
                                                        switch (gestureCurrent) {
                                                            case 0:
                                                                player.setAnimation((byte) 0, Walker.firstGestureAnims[player.getDirection()], false);
                                                                break;
                                                            case 1:
                                                                player.setAnimation((byte) 0, Walker.secondGestureAnims[player.getDirection()], false);
                                                                break;
                                                            case 2:
                                                                player.setAnimation((byte) 0, Walker.thirdGestureAnims[player.getDirection()], false);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        showTextBox(-100, -100, 130, -1, 0);
                                                    }
                                                }
                                                if (gestureHit) {
                                                    gestureBeat = 0;
                                                    break;
                                                }
                                                gestureBeat += gestureBeat >= 3 ? -3 : 1;
                                                break;
                                            case 4:
                                                setMenu(menuState, (byte) 9, (byte) 8, 1, false, gameState, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        MapView.tick();
                                        switch (actionMenuState) {
                                            case 0:
                                                actionOffsetTop = MathUtil.random(-40, 40) - 54;
                                                actionOffsetLeft = MathUtil.random(-40, 40) - 104;
                                                actionOffsetRight = MathUtil.random(-40, 40) - 104;
                                                actionOffsetBottom = MathUtil.random(-40, 40) - 154;
                                                actionSpeed = 1;
                                                actionMenuState = 1;
                                                break;
                                            case 1:
                                                actionOffsetTop = actionOffsetTop >= 0 ? 0 : actionOffsetTop + actionSpeed;
                                                actionOffsetLeft = actionOffsetLeft >= 0 ? 0 : actionOffsetLeft + actionSpeed;
                                                actionOffsetRight = actionOffsetRight >= 0 ? 0 : actionOffsetRight + actionSpeed;
                                                actionOffsetBottom = actionOffsetBottom >= 0 ? 0 : actionOffsetBottom + actionSpeed;
                                                actionSpeed++;
                                                if (actionOffsetTop == 0 && actionOffsetLeft == 0 && actionOffsetRight == 0 && actionOffsetBottom == 0) {
                                                    actionMenuState = 2;
                                                    actionSpeed = 1;
                                                }
                                                break;
                                            case 2:
                                                if (!actionTurningRight && !actionTurningLeft) {
                                                    break;
                                                }
                                                actionSlide += 50 - actionSlide >> 2;
                                                if (50 - actionSlide <= 3) {
                                                    if (actionTurningRight) {
                                                        actionIndex = actionIndex <= 0 ? 3 : actionIndex - 1;
                                                    } else {
                                                        actionIndex = actionIndex >= 3 ? 0 : actionIndex + 1;
                                                    }
                                                    actionTurningRight = false;
                                                    actionTurningLeft = false;
                                                    actionSlide = 0;
                                                }
                                                break;
                                            case 3:
                                                actionOffsetTop += actionSpeed;
                                                actionOffsetLeft += actionSpeed;
                                                actionOffsetRight += actionSpeed;
                                                actionOffsetBottom += actionSpeed;
                                                actionSpeed++;
                                                if (actionOffsetTop > 154) {
                                                    setMenu(menuState, (byte) 9, (byte) 8, 1, false, gameState, 0);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        MapView.tick();
                                        runEffects();
                                        break;
                                    case 4:
                                        MapView.tick();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                tickRemainder -= 40;
            }
            if (frameDone) {
                if (gameState == 4) {
                    collectVisible();
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        shutdown();
    }

    private void shutdown() {
        input.reset();
        AudioHub.getInstance();
        MidiPlayer.stop();
        clearLevel(true);
        unloadSprites();
        unloadBackground();
    }

    /** Milliseconds since the last call, capped at 160. */
    public static final long elapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastTick;
        lastTick = now;
        if (delta < 160L) {
            return delta;
        }
        return 160L;
    }

    /** Splits at '^'; empty parts become null. */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int index = text.indexOf(94); index >= 0; index = text.indexOf(94, start)) {
            String part;
            if ((part = text.substring(start, index)).equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = index + 1;
        }
        String part;
        if ((part = text.substring(start, text.length())).equals("")) {
            part = null;
        }
        parts.addElement(part);
        String[] result = new String[parts.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = (String) parts.elementAt(k);
        }
        return result;
    }
}
