/*
 * Runs a battle screen that hosts one of eleven stage kinds at a time and draws its scene,
 * counters, prompts and a soft-key command bar. beginStage or beginStageFromMenu sets mode to 1,
 * and enterState then loads the stage assets and builds the animator, the choice menu and a stage
 * handler chosen by kind. release frees these again, and it needs setupCommands to have built the
 * command bar first. update and paint both branch on the shared phase field: phase 1 runs the
 * stage, 2 and 3 reveal a prompt, 4 shows a message, 5 counts down and 6 shows the closing
 * overlay. A stage ends through completeStage or cancelStage, which record a follow-up in state,
 * and runPendingState then acts on it. The remaining public methods provide a timing row of five
 * slots, a vertical gauge, hit and miss counters, a dialogue queue and hit tests against anchor
 * points.
 */
import javax.microedition.lcdui.Graphics;

/**
 * paint and update are the Drawable entry points. With mode 0, paint only clears the screen and
 * draws the command bar when it is open, while update still reacts to the soft key and the command
 * bar.
 */
public final class BattleScreen implements Drawable {

    // Follow-up action once the current stage has ended
    private static final int STATE_NEXT_STAGE = 0;
    private static final int STATE_EXIT = 1;
    /**
     * Set only when stage kind 10 completes; runPendingState then loads the closing overlay and
     * enters phase 6.
     */
    private static final int STATE_FINISHED = 2;

    private GameContext context;
    /**
     * 1 while stage assets are loaded. release frees those assets only in that case and then sets
     * mode back to 0.
     */
    private int mode;
    /**
     * Holds one of the STATE_ constants, written by completeStage or cancelStage and read by
     * runPendingState.
     */
    private int state;
    /**
     * While true, update only drives the command bar and never advances the stage or the dialogs;
     * paint draws the bar over everything else.
     */
    private boolean commandBarOpen;
    /**
     * True from initRound until processTick has resolved all five slots.
     */
    private boolean collecting;
    /**
     * Built by setupCommands. release calls it without a null check, so setupCommands must run
     * before release.
     */
    private SoftkeyBar commandBar;

    /**
     * Null between stages; paint and update skip stage drawing and updating while it is null.
     */
    private StageHandler stageHandler;
    private SpriteAnimator animator;
    private ChoiceMenu choiceMenu;
    /**
     * 0 during enterState and after release, 1 while the stage runs, 2 and 3 during the prompt
     * reveal, 4 for a message, 5 for the countdown and 6 for the closing overlay.
     */
    private int phase;
    /**
     * Milliseconds left in the phase 5 countdown.
     */
    private int timer;
    /**
     * Prompt reveal step from 0 to 5. drawDialog adds one part per step, and update accepts a
     * confirm only at step 5.
     */
    private int stepIndex;

    private String titleText;
    private String subtitleText;
    /**
     * In drawDialog, 0 draws imgAnswer and any other value draws imgAnswerAlt.
     */
    private int answerType;
    /**
     * Set to -1 by enterState and overwritten by each show...Prompt; finishDialog maps it to
     * completeStage or requestExit.
     */
    private int resultKind;

    /**
     * Index into overlayIds of the loaded sideOverlay; setOverlay reloads the image only when this
     * index changes.
     */
    private int overlayIndex;
    /**
     * Kept between 0 and 4, which is the number of trail sprites and miss anchors that paint can
     * draw.
     */
    private int missesRemaining;
    /**
     * Kept between 0 and 5, with one slot sprite and one hit anchor per remaining hit.
     */
    private int hitsRemaining;

    /**
     * True while the choice menu plays its lines. In paint it hides the icons and counters, and in
     * update it drives the menu.
     */
    private boolean pendingSwitch;
    /**
     * Set by requestExit so that onReply treats the next reply as the answer to the exit screen.
     */
    private boolean awaitingReply;
    private boolean fromMenu;
    /**
     * When true, confirming a fully shown phase 2 prompt replays the reveal as phase 3 before the
     * dialog finishes.
     */
    private boolean altActionEnabled;
    /**
     * Set on every resolved slot. Callers poll it with isResultReady and reset it with
     * clearResultReady.
     */
    private boolean resultReady;
    /**
     * Blocks showMessage after the first confirmed message of a stage; enterState clears it.
     */
    private boolean messageDone;

    /**
     * Stage kind from 0 to 10. It indexes context.records and context.unlocked and selects the
     * marker layout in paint.
     */
    private int kind;
    /**
     * Record for this kind, read when the stage began or again on an exit reply of 1;
     * showScorePrompt reports it.
     */
    private int record;

    /**
     * addBarValue and subtractBarValue keep barValue between 0 and barMax. barMax is a divisor in
     * drawBar and getBarPercent, so it must not be 0.
     */
    private int barValue;
    private int barThreshold;
    private int barMax;

    /**
     * Index of the slot being timed, from 0 to 5; the value 5 means the row is done.
     */
    private int cursor;
    /**
     * Milliseconds spent on the current slot, reset to 0 whenever the cursor advances.
     */
    private int counter;
    /**
     * One entry per slot: 0 means not yet resolved, 1 means hit and 2 means missed.
     */
    private int[] slotResults;
    /**
     * One entry per slot, 0 or 1. The type picks both the hit window in processTick and the fill
     * scale in drawRowSprites.
     */
    private int[] slotTypes;

    /**
     * Each pattern has five entries, one per slot; getLastPattern reports the entry of the last
     * resolved slot from whichever pattern initRound picked.
     */
    private static int[] patternA;
    private static int[] patternB;
    private int[] activePattern;

    /**
     * Handles returned by context.assets.load. release, releaseImages and releaseBar either pass
     * them back to context.assets.free or simply null them.
     */
    private int[] shadowImage;
    private int[] sideOverlay;
    /**
     * Ten images loaded from digitIds, indexed by digit value.
     */
    private int[][] digitImages;
    /**
     * Anchor table searched by findAnchor for the marker positions, the hit targets and the public
     * anchor getters.
     */
    private int[] anchorData;
    private int[] panelImage;
    private int[] dialogImage;
    private int[] overlayImage;
    private int[] imgBar;
    private int[] imgBarFill;
    private int[] imgBarEdge;
    private int[] imgSlotBack;
    private int[] imgSlotHit;
    private int[] imgSlotMiss;
    private int[] imgSlotHighlight;
    private int[] imgSlotCursor;
    private int[] labelImage;
    private int[] iconFlag0Img;
    private int[] iconFlag1Img;
    private int[] iconFlag2Img;
    private int[] markerA;
    private int[] markerB;
    private int[] markerC;
    private int[] imgAnswerAlt;
    private int[] imgAnswer;
    private int[] imgButton;
    /**
     * Five images from slotSpriteIds, drawn at the hitSpriteIds anchors while hits remain.
     */
    private int[][] slotSprites;
    /**
     * Four images from trailSpriteIds, drawn at the missSpriteIds anchors while misses remain.
     */
    private int[][] trailSprites;

    /**
     * Animator anchor ids for the hit counters. Entry i pairs with slotSprites[i], and the five
     * entries match the starting value of hitsRemaining.
     */
    private static final int[] hitSpriteIds = {5039, 5040, 5041, 5042, 5043};
    /**
     * Animator anchor ids for the miss counters, with entry i paired with trailSprites[i]. The
     * four entries match the cap that setOverlay puts on missesRemaining.
     */
    private static final int[] missSpriteIds = {5035, 5036, 5037, 5038};

    private static final int[] slotSpriteIds = {367, 368, 369, 370, 371};
    /**
     * Asset ids indexed by the newIndex passed to setOverlay.
     */
    private static final int[] overlayIds = {-1, 263, 31, 32, 32, 27, 30, 28};
    private static final int[] trailSpriteIds = {201, 202, 203, 204};
    /**
     * Asset id for each digit from 0 to 9, by index.
     */
    private static final int[] digitIds = {319, 320, 321, 322, 323, 324, 325, 326, 327, 328};

    static {
        // Both patterns start at 1 and end at 3, and they differ only in the third slot.
        patternA = new int[]{1, 2, 1, 2, 3};
        patternB = new int[]{1, 2, 2, 2, 3};
    }

    /**
     * Stores the context only. setupCommands builds the command bar, and beginStage loads the
     * stage assets.
     */
    public BattleScreen(GameContext context) {
        this.context = context;
    }

    /**
     * update relies on these item indices: 0 closes the bar, 1 toggles audio (its toggle is seeded
     * from AudioToggle) and 3 opens screen 78. After screen 78, onReply cancels the stage on a
     * reply of 1.
     */
    public final void setupCommands() {
        commandBarOpen = false;
        mode = 0;
        commandBar = new SoftkeyBar(context);
        commandBar.reset();
        commandBar.setTitle(81);
        commandBar.setLabel(0, 80, 18);
        commandBar.setLabel(1, 11, 8226);
        commandBar.setToggle(1, AudioToggle.isOn());
        commandBar.setLabel(3, 77, 8210);
    }

    /**
     * The command bar is released every time, but stage assets only when mode is 1. Afterwards
     * mode is 0 and the bar is closed, so paint draws nothing but the cleared screen.
     */
    public final void release() {
        commandBar.release();
        commandBar = null;
        if (mode == 1) {
            phase = 0;
            // completeStage and cancelStage already set stageHandler to null, so a handler is
            // stopped here only if a stage was still running.
            if (stageHandler != null) {
                stageHandler.stop();
                stageHandler = null;
            }
            labelImage = null;
            context.assets.free(overlayImage, 0);
            overlayImage = null;
            context.assets.free(shadowImage, 0);
            shadowImage = null;
            context.assets.free(panelImage, 0);
            panelImage = null;
            context.assets.free(dialogImage, 0);
            dialogImage = null;
            // sideOverlay stays null until setOverlay loads one.
            if (sideOverlay != null) {
                context.assets.free(sideOverlay, 0);
                sideOverlay = null;
            }
            // The loop bounds match the array sizes allocated in enterState: five slot sprites,
            // four trail sprites and ten digits.
            for (int i = 0; i < 5; i++) {
                context.assets.free(slotSprites[i], 0);
                slotSprites[i] = null;
            }
            slotSprites = null;
            for (int i = 0; i < 4; i++) {
                context.assets.free(trailSprites[i], 0);
                trailSprites[i] = null;
            }
            trailSprites = null;
            markerA = null;
            markerB = null;
            markerC = null;
            context.assets.free(anchorData, 0);
            anchorData = null;
            for (int i = 0; i < 10; i++) {
                context.assets.free(digitImages[i], 0);
                digitImages[i] = null;
            }
            digitImages = null;
            context.assets.free(imgAnswerAlt, 0);
            imgAnswerAlt = null;
            context.assets.free(imgAnswer, 0);
            imgAnswer = null;
            context.assets.free(imgButton, 0);
            imgButton = null;
            context.assets.free(iconFlag0Img, 0);
            iconFlag0Img = null;
            context.assets.free(iconFlag1Img, 0);
            iconFlag1Img = null;
            context.assets.free(iconFlag2Img, 0);
            iconFlag2Img = null;
            animator.release();
            animator = null;
            // The choice menu's lists and open line are taken apart by hand before the reference
            // is dropped.
            ChoiceMenu menu = choiceMenu;
            menu.caption = null;
            menu.sides.items = null;
            menu.sides = null;
            menu.textIds.items = null;
            menu.textIds = null;
            if (menu.currentLine != null) {
                menu.currentLine.release();
            }
            menu.currentLine = null;
            // An index of -1 leaves no line for update to reopen.
            menu.index = -1;
            choiceMenu = null;
        }
        mode = 0;
        commandBarOpen = false;
    }

    /**
     * The draw order sets the layering: stage, shadow, side overlay, animator, icons and counters,
     * markers, the pending dialogue line, then the phase overlay, and finally the command bar on
     * top.
     */
    public final void paint(GraphicsContext gc) {
        gc.clear(0);
        if (mode == 1) {
            if (stageHandler != null) {
                stageHandler.draw(gc);
                int[] pos = animator.anchorOf(5030, false);
                // The shadow and the side overlay follow the animator's anchors 5030 and 5031,
                // bottom-aligned to the left and to the right respectively.
                context.assets.drawAligned(gc, shadowImage, pos[0], pos[1], Graphics.LEFT | Graphics.BOTTOM);
                if (sideOverlay != null) {
                    int[] pos1 = animator.anchorOf(5031, false);
                    context.assets.drawAligned(gc, sideOverlay, pos1[0], pos1[1], Graphics.RIGHT | Graphics.BOTTOM);
                }
                animator.draw(gc);
                // Icons and the hit and miss counters are hidden while a choice switch is pending;
                // the dialogue line is drawn over the scene instead.
                if (!pendingSwitch) {
                    if (context.iconFlags[0]) {
                        int[] pos1 = animator.anchorOf(5032, false);
                        context.assets.draw(gc, iconFlag0Img, pos1[0], pos1[1]);
                    }
                    if (context.iconFlags[1]) {
                        int[] pos1 = animator.anchorOf(5034, false);
                        context.assets.draw(gc, iconFlag1Img, pos1[0], pos1[1]);
                    }
                    if (context.iconFlags[2]) {
                        int[] pos1 = animator.anchorOf(5033, false);
                        context.assets.draw(gc, iconFlag2Img, pos1[0], pos1[1]);
                    }
                    // The counts decide how many counter sprites show: with hitsRemaining at 3,
                    // sprites 0 to 2 are drawn at the first three hitSpriteIds anchors.
                    for (int i = 0; i < hitsRemaining; i++) {
                        int[] pos1 = animator.anchorOf(hitSpriteIds[i], false);
                        context.assets.draw(gc, slotSprites[i], pos1[0], pos1[1]);
                    }
                    for (int i = 0; i < missesRemaining; i++) {
                        int[] pos1 = animator.anchorOf(missSpriteIds[i], false);
                        context.assets.draw(gc, trailSprites[i], pos1[0], pos1[1]);
                    }
                }
                // Marker layout by kind: kinds 0 and 1 draw markerB at 5008, and kind 10 does so
                // only while its CounterStage is flipped. Kinds 3, 4, 5 and 9 draw markerA at 5005
                // and markerC at 5006. Kinds 6 and 7 draw all three markers at 5005, 5009 and
                // 5007, and kinds 2 and 8 draw none.
                if (kind != 10 && kind != 0 && kind != 1) {
                    if (kind != 9 && kind != 3 && kind != 4 && kind != 5) {
                        if (kind == 10 || kind == 6 || kind == 7) {
                            int flag = 1;
                            if (kind == 10) {
                                if (((CounterStage) stageHandler).flipped) {
                                    flag = 0;
                                } else {
                                    flag = 1;
                                }
                            }
                            if (flag != 0) {
                                int[] pos1;
                                (pos1 = context.assets.findAnchor(anchorData, 5005, false))[0] = context.anchorX() + pos1[0];
                                pos1[1] = context.anchorY() + pos1[1];
                                context.assets.draw(gc, markerA, pos1[0], pos1[1]);
                                int[] pos2;
                                (pos2 = context.assets.findAnchor(anchorData, 5009, false))[0] = context.anchorX() + pos2[0];
                                pos2[1] = context.anchorY() + pos2[1];
                                context.assets.draw(gc, markerB, pos2[0], pos2[1]);
                                int[] pos3;
                                (pos3 = context.assets.findAnchor(anchorData, 5007, false))[0] = context.anchorX() + pos3[0];
                                pos3[1] = context.anchorY() + pos3[1];
                                context.assets.draw(gc, markerC, pos3[0], pos3[1]);
                            }
                        }
                    } else {
                        int[] pos1;
                        (pos1 = context.assets.findAnchor(anchorData, 5005, false))[0] = context.anchorX() + pos1[0];
                        pos1[1] = context.anchorY() + pos1[1];
                        context.assets.draw(gc, markerA, pos1[0], pos1[1]);
                        int[] pos2;
                        (pos2 = context.assets.findAnchor(anchorData, 5006, false))[0] = context.anchorX() + pos2[0];
                        pos2[1] = context.anchorY() + pos2[1];
                        context.assets.draw(gc, markerC, pos2[0], pos2[1]);
                    }
                } else {
                    int flag = 1;
                    if (kind == 10) {
                        // enterState builds a CounterStage for kind 10, so the cast holds; markerB
                        // shows only while that stage is flipped.
                        if (((CounterStage) stageHandler).flipped) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                    }
                    if (flag != 0) {
                        int[] pos1;
                        (pos1 = context.assets.findAnchor(anchorData, 5008, false))[0] = context.anchorX() + pos1[0];
                        pos1[1] = context.anchorY() + pos1[1];
                        context.assets.draw(gc, markerB, pos1[0], pos1[1]);
                    }
                }
                if (pendingSwitch) {
                    ChoiceMenu menu = choiceMenu;
                    // The line is drawn only when the menu has both an open line and an overlay,
                    // which are the same conditions under which update advances it.
                    if (menu.currentLine != null && menu.overlay != null) {
                        menu.currentLine.draw(gc, false);
                    }
                }
            }
            // Phases 2 and 3 draw the same prompt and differ only in what update does on confirm.
            if (phase == 2) {
                drawDialog(gc);
            } else if (phase == 3) {
                drawDialog(gc);
            } else if (phase == 4) {
                // Phase 4 message: a black box fills anchor 6002 of dialogImage behind the image.
                // The title label then carries text 117, and text 118 sits under anchor 5003.
                int[] pos = context.assets.findAnchor(dialogImage, 6002, false);
                pos[0] += context.anchorX();
                pos[1] += context.contentY();
                gc.setColor(0);
                gc.fillRect(pos[0], pos[1], pos[2], pos[3]);
                context.assets.draw(gc, dialogImage, context.anchorX(), context.contentY());
                int[] pos2 = context.assets.findAnchor(dialogImage, 5002, false);
                pos2[0] += context.anchorX();
                pos2[1] += context.contentY();
                int height = context.assets.heightOf(labelImage);
                // The label is stretched to fit the text plus 5 pixels but is never narrower than
                // its image: text 60 wide on a 50-wide label gives a width of 65.
                int width = Math.max(context.font.getStringWidth(context.text(117)) + 5, context.assets.widthOf(labelImage));
                context.assets.drawSized(gc, labelImage, pos2[0], pos2[1], width, -1, Graphics.HCENTER | Graphics.TOP);
                // Shifting height right by one puts the text on the label's vertical centre.
                context.font.drawString(gc, context.text(117), pos2[0], pos2[1] + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                int[] pos4 = context.assets.findAnchor(dialogImage, 5003, false);
                pos4[0] += context.anchorX();
                pos4[1] += context.contentY();
                context.font.drawString(gc, context.text(118), pos4[0], pos4[1], Graphics.HCENTER | Graphics.TOP);
                context.drawHud(gc);
            } else if (phase == 5) {
                // Countdown dial: a 44-pixel black disc sits behind a 40-pixel arc that sweeps 360
                // * (timer % 1000) / 1000 degrees from 90 degrees, with the whole seconds drawn in
                // the middle. At timer 2500 the arc covers 180 degrees and the digit is 2; update
                // leaves phase 5 once timer reaches 1000.
                int cx = context.anchorX();
                int cy = context.contentY();
                gc.setColor(0);
                gc.fillArc(cx - 22, cy - 22, 44, 44, 0, 360);
                gc.setColor(11145489);
                gc.fillArc(cx - 20, cy - 20, 40, 40, 90, 360 * (timer % 1000) / 1000);
                drawNumberAligned(gc, cx, cy, timer / 1000, Graphics.HCENTER | Graphics.VCENTER);
            } else if (phase == 6) {
                // Closing overlay shown after stage kind 10, with text 91 on the label and the HUD
                // drawn last.
                context.assets.draw(gc, overlayImage, context.anchorX(), context.contentY());
                int[] pos = context.assets.findAnchor(overlayImage, 5002, false);
                int height = context.assets.heightOf(labelImage);
                int width = Math.max(context.font.getStringWidth(context.text(91)) + 5, context.assets.widthOf(labelImage));
                context.assets.drawSized(gc, labelImage, context.anchorX() + pos[0], context.contentY() + pos[1], width, -1, Graphics.HCENTER);
                context.font.drawString(gc, context.text(91), context.anchorX() + pos[0], context.contentY() + pos[1] + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                context.drawHud(gc);
            }
        }
        if (commandBarOpen) {
            // The origin is moved before the bar is drawn so that the bar's coordinates are
            // relative to viewX and anchorY.
            gc.setOrigin(context.viewX(), context.anchorY());
            commandBar.draw(gc, context.anchorX(), context.contentY(), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * With the bar closed, the phase picks one handler per call and the soft key release is
     * checked afterwards. With the bar open, only the bar is updated and the stage stays frozen.
     */
    public final void update(int dt) {
        if (!commandBarOpen) {
            if (mode == 1) {
                if (phase == 2) {
                    // During the reveal, FIRE or the soft key jumps straight to the fully shown state.
                    // Only when stepIndex is 5 does a press confirm the dialog.
                    if (stepIndex < 5) {
                        stepIndex++;
                        if (context.isScrolling()) {
                            context.scrollBy(-5);
                        }
                        if (context.isKeyPressed(GameCore.KEY_FIRE) || context.isKeyPressed(GameCore.KEY_SOFT)) {
                            stepIndex = 5;
                        }
                    } else {
                        // The HUD advances only after the reveal is complete.
                        context.advanceHud(dt);
                        if (context.isScrolling()) {
                            context.scrollBy(-5);
                        }
                        if (context.isKeyPressed(GameCore.KEY_FIRE) || context.isKeyPressed(GameCore.KEY_SOFT)) {
                            context.consumeKey();
                            // The first confirm of a prompt with altActionEnabled restarts the
                            // reveal as phase 3 and plays sound 522; the second confirm, in phase
                            // 3, always finishes the dialog.
                            if (altActionEnabled) {
                                stepIndex = 0;
                                phase = 3;
                                context.sound().play(522);
                            } else {
                                finishDialog();
                            }
                        }
                    }
                } else if (phase == 3) {
                    // Phase 3 repeats the phase 2 reveal, but here a confirm always finishes the
                    // dialog.
                    if (stepIndex < 5) {
                        stepIndex++;
                        if (context.isScrolling()) {
                            context.scrollBy(-5);
                        }
                        if (context.isKeyPressed(GameCore.KEY_FIRE) || context.isKeyPressed(GameCore.KEY_SOFT)) {
                            stepIndex = 5;
                        }
                    } else {
                        context.advanceHud(dt);
                        if (context.isScrolling()) {
                            context.scrollBy(-5);
                        }
                        if (context.isKeyPressed(GameCore.KEY_FIRE) || context.isKeyPressed(GameCore.KEY_SOFT)) {
                            context.consumeKey();
                            finishDialog();
                        }
                    }
                } else if (phase == 4) {
                    context.advanceHud(dt);
                    if (context.isScrolling()) {
                        context.scrollBy(-5);
                    }
                    // Only FIRE confirms this message; the soft key does not.
                    if (context.isKeyPressed(GameCore.KEY_FIRE)) {
                        messageDone = true;
                        // Confirming starts a countdown from 3999. messageDone blocks further
                        // showMessage calls until the next enterState.
                        timer = 3999;
                        phase = 5;
                    }
                } else if (phase == 5) {
                    // With 50 ms frames, the countdown from 3999 takes 60 updates to reach 999, at
                    // which point control returns to the stage in phase 1.
                    timer -= dt;
                    if (timer <= 1000) {
                        phase = 1;
                    }
                } else if (phase == 6) {
                    context.advanceHud(dt);
                    if (context.isScrolling()) {
                        context.scrollBy(-5);
                    }
                    if (context.isKeyPressed(GameCore.KEY_FIRE) || context.isKeyPressed(GameCore.KEY_SOFT)) {
                        context.endBattle();
                    }
                } else if (stageHandler != null) {
                    animator.update(dt);
                    // While a switch is pending, the choice menu opens its lines in order, and
                    // each finished line advances menu.index to the next. When the menu finishes,
                    // the animator returns to sequence 0. When the side changes, the enter or
                    // exit sequence is replayed.
                    if (pendingSwitch) {
                        // The side is read before the menu advances, so that a change made during
                        // this update can be detected below.
                        int side = choiceMenu.currentSide();
                        ChoiceMenu menu = choiceMenu;
                        if (menu.overlay != null) {
                            if (menu.index >= 0 && menu.currentLine == null) {
                                menu.openLine(menu.index);
                            }
                            if (menu.currentLine != null) {
                                if (menu.context.isScrolling()) {
                                    menu.context.scrollBy(-5);
                                }
                                if (menu.context.isKeyPressed(GameCore.KEY_FIRE)) {
                                    menu.context.consumeKey();
                                    menu.currentLine.confirm();
                                }
                                menu.currentLine.tick(dt);
                                if (menu.currentLine.isDone()) {
                                    menu.index++;
                                    menu.openLine(menu.index);
                                }
                            }
                        }
                        if (choiceMenu.isFinished()) {
                            pendingSwitch = false;
                            animator.play(0, 1, -1);
                        } else if (choiceMenu.currentSide() != side) {
                            if (choiceMenu.currentSide() == 0) {
                                playEnterAnimation();
                            } else {
                                playExitAnimation();
                            }
                        }
                    }
                    // The stage keeps updating while the choice menu plays.
                    stageHandler.update(dt);
                }
            }
            // The soft key release is checked in every phase, so the command bar can also open
            // over prompts and countdowns; setHud(1, 0) is applied as the bar opens.
            if (context.wasKeyReleased(GameCore.KEY_SOFT)) {
                context.consumeKey();
                commandBarOpen = true;
                context.setHud(1, 0);
            }
            return;
        }
        commandBar.update();
        int pressed;
        // Any value other than -1 is handled once, after clearPress.
        if ((pressed = commandBar.pressed()) != -1) {
            commandBar.clearPress();
            context.consumeKey();
            if (pressed == 0) {
                context.consumeKey();
                commandBarOpen = false;
                context.setHud(3, 0);
                return;
            }
            // Item 1 flips audio. When audio is on, it stops all sound and the music; when off, it
            // restarts the music and plays sound 515. Either way it then refreshes the toggle
            // shown in the bar.
            if (pressed == 1) {
                if (AudioToggle.isOn()) {
                    AudioToggle.stopAll();
                    context.stopMusic();
                } else {
                    context.playMusic();
                    context.sound().play(515);
                }
                commandBar.setToggle(1, AudioToggle.isOn());
                return;
            }
            // Item 3 leaves the bar open and switches to screen 78. onReply later cancels the
            // stage if the bar's selection is still 3 and the reply is 1.
            if (pressed == 3) {
                context.setScreen(78, 0);
            }
        }
    }

    /**
     * Replies are routed by what is on screen. With the command bar open, only a reply of 1 to
     * item 3 matters; otherwise only a pending exit request is handled.
     */
    public final void onReply(int reply) {
        if (commandBarOpen) {
            if (commandBar.getSelection() == 3 && reply == 1) {
                cancelStage();
            }
            return;
        }
        // awaitingReply is set by requestExit, which opens screen 101. A reply of 1 refreshes the
        // record for the current kind and hands control back to the stage; any other reply
        // cancels the stage.
        if (awaitingReply) {
            if (reply == 1) {
                record = context.records[kind];
                stageHandler.onAction();
                return;
            }
            cancelStage();
        }
    }

    /**
     * Picks what runPendingState does next. Stage 10 leads to the final overlay; any other stage
     * leads to the next stage if it is unlocked, or else out of the battle. With stageHandler
     * null, paint and update skip stage drawing and updates until another stage starts.
     */
    public final void completeStage() {
        // The key is consumed and all sound stopped before the handler stops, and the result is
        // recorded while kind still names the finished stage.
        context.consumeKey();
        AudioToggle.stopAll();
        context.recordResult(kind);
        stageHandler.stop();
        stageHandler = null;
        if (kind == 10) {
            state = STATE_FINISHED;
            return;
        }
        // Kind 10 has already returned above, so nextKind is at most 10.
        int nextKind = kind + 1;
        if (context.unlocked[nextKind]) {
            state = STATE_NEXT_STAGE;
            return;
        }
        state = STATE_EXIT;
    }

    /**
     * Always leads to STATE_EXIT, whatever the kind; runPendingState then ends the battle.
     */
    private void cancelStage() {
        AudioToggle.stopAll();
        stageHandler.stop();
        stageHandler = null;
        state = STATE_EXIT;
    }

    /**
     * The two entry points differ only in the fromMenu flag that isFromMenu reports.
     */
    public final void beginStage(int stageKind) {
        mode = 1;
        enterState(stageKind, false);
    }

    public final void beginStageFromMenu(int stageKind) {
        mode = 1;
        enterState(stageKind, true);
    }

    /**
     * Must follow completeStage or cancelStage, which set state. STATE_NEXT_STAGE re-enters with
     * kind + 1 while kind still holds the finished stage.
     */
    public final void runPendingState() {
        stageHandler = null;
        if (state == STATE_NEXT_STAGE) {
            enterState(kind + 1, false);
            context.flow = 1;
            return;
        }
        if (state == STATE_EXIT) {
            context.endBattle();
            return;
        }
        // Phase 6 waits for FIRE or the soft key and then ends the battle. The overlay loaded here is
        // freed in release.
        if (state == STATE_FINISHED) {
            context.consumeKey();
            overlayImage = context.assets.load(494);
            phase = 6;
            int[] pos = context.assets.findAnchor(overlayImage, 6003, false);
            // The closing text is formatted from text 115 with reference 84 and laid out in anchor
            // 6003 of the overlay.
            context.showText(context.formatTextRefs(115, new int[]{84}), context.anchorX() + pos[0], context.contentY() + pos[1], pos[2], pos[3]);
            context.setHud(1, 0);
            context.onDone();
        }
    }

    /**
     * Allocates the five-slot timing row. It must run before initRound, processTick and
     * drawRowSprites, which all index these arrays.
     */
    public final void loadImages() {
        slotResults = new int[5];
        slotTypes = new int[5];
        imgSlotBack = context.assets.load(89);
        imgSlotHit = context.assets.load(90);
        imgSlotMiss = context.assets.load(91);
        imgSlotHighlight = context.assets.load(92);
        imgSlotCursor = context.assets.load(88);
        cursor = 0;
        counter = 0;
        GameCore.fill(slotResults, 0);
    }

    /**
     * Undoes loadImages; the timing-row methods must not be called again until loadImages runs
     * again.
     */
    public final void releaseImages() {
        context.assets.free(imgSlotBack, 0);
        imgSlotBack = null;
        context.assets.free(imgSlotHit, 0);
        imgSlotHit = null;
        context.assets.free(imgSlotMiss, 0);
        imgSlotMiss = null;
        context.assets.free(imgSlotHighlight, 0);
        imgSlotHighlight = null;
        context.assets.free(imgSlotCursor, 0);
        imgSlotCursor = null;
        slotResults = null;
        slotTypes = null;
    }

    /**
     * Marks every slot as unresolved without touching the cursor, the counter or the slot types.
     */
    public final void clearSlots() {
        GameCore.fill(slotResults, 0);
    }

    /**
     * Starts a timing row. A choice of 0 picks patternA and a choice of 1 picks patternB; the
     * cursor and results are then reset. Each slot gets type 0 when randomBelow(100) is under 40
     * and type 1 otherwise.
     */
    public final void initRound() {
        int choice;
        if ((choice = context.randomRange(0, 2)) == 0) {
            activePattern = patternA;
        } else if (choice == 1) {
            activePattern = patternB;
        }
        cursor = 0;
        counter = 0;
        GameCore.fill(slotResults, 0);
        for (int i = 0; i < 5; i++) {
            if (context.randomBelow(100) < 40) {
                slotTypes[i] = 0;
            } else {
                slotTypes[i] = 1;
            }
        }
        // The first slot is forced to type 1, whose hit window (450 to 1025) is the wider one.
        slotTypes[0] = 1;
        collecting = true;
        resultReady = false;
        // flashTicks restarts so that the result blink in drawRowSprites plays again for this
        // round.
        flashTicks = 0;
    }

    /**
     * Draws five slot backs side by side starting at x, then draws the slot states over them.
     */
    public final void drawRowSprites(GraphicsContext gc, int x, int y) {
        int posX = x;
        for (int i = 0; i < 5; i++) {
            context.assets.draw(gc, imgSlotBack, posX, y);
            posX += context.assets.widthOf(imgSlotBack);
        }
        int slotX = x;
        int threshold = 0;
        int[] img = imgSlotHighlight;
        if (activePattern != null) {
            // Once the round is over, each call raises flashTicks up to 3, and even values draw
            // nothing. The result row therefore shows on the first paint, hides on the second and
            // stays from the third on, so the blink follows paint calls rather than time.
            if (isRoundOver() && flashTicks < 3) {
                flashTicks++;
            }
            for (int i = 0; i < 5; i++) {
                if (isRoundOver()) {
                    if (flashTicks % 2 == 0) {
                        return;
                    }
                    // A finished round paints every slot as hit if no slot missed, and every slot
                    // as missed otherwise.
                    if (isCleanRound()) {
                        img = imgSlotHit;
                        int w = context.assets.widthOf(img);
                        context.assets.drawSized(gc, img, slotX, y, w, context.assets.heightOf(img), Graphics.LEFT | Graphics.TOP);
                    } else {
                        img = imgSlotMiss;
                        int w = context.assets.widthOf(img);
                        context.assets.drawSized(gc, img, slotX, y, w, context.assets.heightOf(img), Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    // Type 1 fills over 900 ms and type 0 over 700 ms, so each hit window starts
                    // at half the slot width: counter 450 on a 20-pixel type 1 slot gives 450 * 20
                    // / 900 = 10. The fill keeps growing past the slot until the window closes,
                    // reaching 22 pixels at 1025.
                    if (slotTypes[i] == 1) {
                        threshold = 900;
                    } else if (slotTypes[i] == 0) {
                        threshold = 700;
                    }
                    if (i == cursor) {
                        if (slotTypes[i] == 1) {
                            img = imgSlotHighlight;
                        } else if (slotTypes[i] == 0) {
                            img = imgSlotMiss;
                        }
                        int fill = counter * context.assets.widthOf(img) / threshold;
                        context.assets.drawSized(gc, img, slotX, y, fill, context.assets.heightOf(img), Graphics.LEFT | Graphics.TOP);
                        // The cursor image sits on the leading edge of the fill.
                        context.assets.drawAligned(gc, imgSlotCursor, slotX + fill, y, Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (i < cursor && slotResults[i] == 1) {
                        img = imgSlotHit;
                        int w = context.assets.widthOf(img);
                        context.assets.drawSized(gc, img, slotX, y, w, context.assets.heightOf(img), Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The step uses the width of whichever image was last picked in this loop,
                // starting from imgSlotHighlight.
                slotX += context.assets.widthOf(img);
            }
        }
    }

    /**
     * Call once per frame with the elapsed milliseconds while a row runs. FIRE inside the slot's
     * window (inclusive) marks a hit; FIRE outside it, or letting counter pass the window's end,
     * marks a miss. On a type 1 slot, a press at 600 hits, a press at 400 misses, and no press
     * misses once counter exceeds 1025.
     */
    public final void processTick(int dt) {
        if (collecting) {
            // The frame's milliseconds are accumulated here; counter restarts at 0 on every slot
            // change.
            counter += dt;
            int current = slotTypes[cursor];
            int lo = 0;
            int hi = 0;
            if (current == 0) {
                lo = 350;
                hi = 793;
            } else if (current == 1) {
                lo = 450;
                hi = 1025;
            }
            // damageFromSlotA's hit test runs on every collecting tick, before the key is
            // examined.
            damageFromSlotA();
            if (context.isKeyPressed(GameCore.KEY_FIRE)) {
                context.consumeKey();
                if (counter >= lo && counter <= hi) {
                    slotResults[cursor] = 1;
                    cursor++;
                    resultReady = true;
                } else {
                    slotResults[cursor] = 2;
                    cursor++;
                    resultReady = true;
                }
                counter = 0;
            } else if (counter > hi) {
                counter = 0;
                slotResults[cursor] = 2;
                cursor++;
                resultReady = true;
            }
            // Collecting ends after the fifth slot, so slotTypes is never read at index 5. A miss
            // does not stop collecting; isRoundOver reports it instead.
            if (cursor >= 5) {
                collecting = false;
            }
        }
    }

    /**
     * The round is over once any slot has missed or all slots are resolved. It is also over before
     * initRound, while collecting is still false.
     */
    public final boolean isRoundOver() {
        for (int i = 0; i < 5; i++) {
            if (slotResults[i] == 2) {
                return true;
            }
        }
        if (!collecting) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 before any slot resolves, which is the type the first slot always has.
     */
    public final int getLastSlotType() {
        if (cursor > 0) {
            return slotTypes[cursor - 1];
        }
        return 1;
    }

    /**
     * Returns 0 before any slot resolves; otherwise it returns the pattern entry for the last
     * resolved slot, so initRound must have set activePattern.
     */
    public final int getLastPattern() {
        if (cursor > 0) {
            return activePattern[cursor - 1];
        }
        return 0;
    }

    /**
     * False before any slot resolves, and false when the last resolved slot missed.
     */
    public final boolean isLastSlotHit() {
        if (cursor > 0) {
            if (slotResults[cursor - 1] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isResultReady() {
        return resultReady;
    }

    public final void clearResultReady() {
        resultReady = false;
    }

    // True when no slot has been marked as missed
    public final boolean isCleanRound() {
        int found = 0;
        int idx = 0;
        // The loop stops at the first slot marked 2; if there is none, found stays 0 after all
        // five slots.
        for (; found == 0 && idx < 5; found = slotResults[idx] == 2 ? 1 : 0, idx++) {}
        if (found == 0) {
            return true;
        }
        return false;
    }

    /**
     * The gauge starts empty, with threshold and max both at 100; releaseBar frees the three
     * images.
     */
    public final void initBar() {
        barValue = 0;
        barThreshold = 100;
        barMax = 100;
        imgBar = context.assets.load(479);
        imgBarFill = context.assets.load(234);
        imgBarEdge = context.assets.load(232);
    }

    public final void releaseBar() {
        context.assets.free(imgBar, 0);
        imgBar = null;
        context.assets.free(imgBarFill, 0);
        imgBarFill = null;
        context.assets.free(imgBarEdge, 0);
        imgBarEdge = null;
    }

    /**
     * Vertical gauge filled from the bottom. The fill length is barValue's percent of barMax
     * scaled to the height of anchor 6000, drawn upward in pieces no taller than the fill image.
     * With barValue 30, barMax 100, a height of 80 and a 10-pixel fill image, the length is 24,
     * drawn as pieces of 10, 10 and 4.
     */
    public final void drawBar(GraphicsContext gc, int x, int y) {
        context.assets.draw(gc, imgBar, x, y);
        int barHeight = context.assets.findAnchor(imgBar, 6000, false)[3];
        // The percent is truncated first, so barValue 1 of barMax 3 gives 33 rather than 33.3
        // before scaling.
        int fillLength = barValue * 100 / barMax * barHeight / 100;
        int[] pos = context.assets.findAnchor(imgBar, 5000, false);
        int fillHeight = context.assets.heightOf(imgBarFill);
        int fillY = y + pos[1];
        for (; fillLength > 0; fillLength -= fillHeight) {
            context.assets.drawSized(gc, imgBarFill, x + pos[0], fillY, -1, Math.min(fillLength, fillHeight), Graphics.LEFT | Graphics.BOTTOM);
            fillY -= Math.min(fillLength, fillHeight);
        }
        // The edge marker sits threshold-percent of the height above anchor 5000; a threshold
        // equal to barMax puts it at the full height.
        int thresholdPercent = barThreshold * 100 / barMax;
        int edgeY = y + pos[1] - thresholdPercent * barHeight / 100;
        context.assets.draw(gc, imgBarEdge, x, edgeY);
    }

    public final void resetBarValue() {
        barValue = 0;
    }

    /**
     * True once the value meets the threshold; with the default of 100 out of 100, only a full
     * gauge qualifies.
     */
    public final boolean isBarThresholdReached() {
        if (barValue >= barThreshold) {
            return true;
        }
        return false;
    }

    public final int getBarPercent() {
        return barValue * 100 / barMax;
    }

    /**
     * Not clamped against barMax. A threshold above barMax can never be reached, because
     * addBarValue caps the value at barMax.
     */
    public final void setBarThreshold(int value) {
        barThreshold = value;
    }

    public final void setBarMax(int max) {
        barMax = max;
    }

    /**
     * Capped at barMax: at 95 of 100, adding 10 leaves 100.
     */
    public final void addBarValue(int delta) {
        barValue += delta;
        if (barValue > barMax) {
            barValue = barMax;
        }
    }

    /**
     * Floored at 0: at 3, subtracting 5 leaves 0.
     */
    public final void subtractBarValue(int delta) {
        barValue -= delta;
        if (barValue < 0) {
            barValue = 0;
        }
    }

    /**
     * Resets the per-stage flags, replaces the animator and builds a choice menu framed at
     * animator anchor 6004. It then loads every stage asset, restores five hits, and creates and
     * starts the handler for stageKind; record is read from the new kind.
     */
    private final void enterState(int stageKind, boolean fromMenuFlag) {
        phase = 0;
        resultKind = -1;
        messageDone = false;
        stepIndex = 0;
        altActionEnabled = false;
        awaitingReply = false;
        fromMenu = fromMenuFlag;
        pendingSwitch = false;
        record = context.records[stageKind];
        if (animator != null) {
            animator.release();
            animator = null;
        }
        animator = context.assets.createAnimator(14);
        animator.play(0, 1, -1);
        animator.posX = context.anchorX();
        animator.posY = 0;
        int[] pos = animator.anchorOf(6004, false);
        choiceMenu = new ChoiceMenu(context, context.menuStyle, new FrameData(pos));
        choiceMenu.init();
        iconFlag0Img = context.assets.load(256);
        iconFlag1Img = context.assets.load(255);
        iconFlag2Img = context.assets.load(257);
        imgAnswerAlt = context.assets.load(185);
        imgAnswer = context.assets.load(184);
        imgButton = context.assets.load(186);
        labelImage = context.assets.load(477);
        overlayImage = null;
        digitImages = new int[10][];
        for (int i = 0; i < 10; i++) {
            digitImages[i] = context.assets.load(digitIds[i]);
        }
        anchorData = context.assets.load(481);
        markerA = context.assets.load(164);
        markerB = context.assets.load(152);
        markerC = context.assets.load(155);
        context.assets.load(158);
        context.assets.load(161);
        shadowImage = context.assets.load(29);
        panelImage = context.assets.load(480);
        slotSprites = new int[5][];
        for (int i = 0; i < 5; i++) {
            slotSprites[i] = context.assets.load(slotSpriteIds[i]);
        }
        trailSprites = new int[4][];
        for (int i = 0; i < 4; i++) {
            trailSprites[i] = context.assets.load(trailSpriteIds[i]);
        }
        // overlayIndex returns to 0 and hitsRemaining to 5; missesRemaining keeps whatever
        // setOverlay last set.
        overlayIndex = 0;
        hitsRemaining = 5;
        kind = stageKind;
        if (stageKind == 0) {
            stageHandler = new IdleStage(context, this);
        } else if (stageKind == 1) {
            stageHandler = new ScrollStage(context, this);
        } else if (stageKind == 2) {
            stageHandler = new PauseStage(context, this);
        } else if (stageKind == 3) {
            stageHandler = new PatrolStage(context, this);
        } else if (stageKind == 4) {
            stageHandler = new ChaseStage(context, this);
        } else if (stageKind == 5) {
            stageHandler = new AttackStage(context, this);
        } else if (stageKind == 6) {
            stageHandler = new DodgeStage(context, this);
        } else if (stageKind == 7) {
            stageHandler = new GuardStage(context, this);
        } else if (stageKind == 8) {
            stageHandler = new ShieldStage(context, this);
        } else if (stageKind == 9) {
            stageHandler = new RetreatStage(context, this);
        } else if (stageKind == 10) {
            stageHandler = new CounterStage(context, this);
        }
        // update runs the stage only in phases 0 and 1; the other phases belong to dialogs,
        // the countdown and the final overlay.
        stageHandler.start();
        phase = 1;
    }

    /**
     * Info, warning and choice prompts (resultKind 0, 2 and 3) complete the stage. Error, confirm
     * and score prompts (1, 4 and 5) ask to exit through screen 101. Each case sets phase 1 first,
     * so update stops showing the prompt.
     */
    private final void finishDialog() {
        context.consumeKey();
        if (resultKind == 0) {
            phase = 1;
            completeStage();
            return;
        }
        if (resultKind == 2) {
            phase = 1;
            completeStage();
            return;
        }
        if (resultKind == 1) {
            phase = 1;
            requestExit();
            return;
        }
        if (resultKind == 3) {
            phase = 1;
            completeStage();
            return;
        }
        if (resultKind == 4) {
            phase = 1;
            requestExit();
            return;
        }
        if (resultKind == 5) {
            phase = 1;
            requestExit();
        }
    }

    public final boolean isFromMenu() {
        return fromMenu;
    }

    /**
     * Does nothing when the context disallows hits, and only consumes the key when hits are
     * blocked. Otherwise it tests a 4-by-4 box around the hit point against a 24-by-24 box at the
     * anchor and, on overlap, scrolls the context by delta. A hit at (110, 60) gives the box (108,
     * 58, 4, 4).
     */
    private final void applyHitIfOverlap(int delta, int anchorId) {
        if (!context.isHitAllowed()) {
            return;
        }
        if (context.isHitBlocked()) {
            context.consumeKey();
            return;
        }
        int[] target = new int[4];
        int[] hit;
        (hit = new int[4])[0] = context.hitX() - 2;
        hit[1] = context.hitY() - 2;
        hit[2] = 4;
        hit[3] = 4;
        target[2] = 24;
        target[3] = 24;
        int[] anchor = context.assets.findAnchor(anchorData, anchorId, false);
        target[0] = context.anchorX() + anchor[0];
        target[1] = context.anchorY() + anchor[1];
        if (GameCore.intersects(hit, target)) {
            context.scrollBy(delta);
        }
    }

    /**
     * Each damageFromSlot method pairs an anchor with a scroll amount; B and D both use -1 at
     * 5005.
     */
    public final void damageFromSlotA() {
        applyHitIfOverlap(-5, 5008);
    }

    public final void damageFromSlotB() {
        applyHitIfOverlap(-1, 5005);
    }

    public final void damageFromSlotC() {
        applyHitIfOverlap(-2, 5006);
    }

    public final void damageFromSlotD() {
        applyHitIfOverlap(-1, 5005);
    }

    public final void damageFromSlotE() {
        applyHitIfOverlap(-2, 5009);
    }

    public final void damageFromSlotF() {
        applyHitIfOverlap(-2, 5007);
    }

    public final void damageFromSlotG() {
        applyHitIfOverlap(-1, 5011);
    }

    public final void damageFromSlotH() {
        applyHitIfOverlap(-3, 5012);
    }

    public final void damageFromSlotI() {
        applyHitIfOverlap(-2, 5010);
    }

    public final void damageFromSlotJ() {
        applyHitIfOverlap(-4, 5013);
    }

    /**
     * The Alt getters return the same anchors, 5014 and 5015, as their plain counterparts.
     */
    public final int[] getLeftAnchor() {
        return anchorAt(5014);
    }

    public final int[] getRightAnchor() {
        return anchorAt(5015);
    }

    public final int[] getLeftAnchorAlt() {
        return anchorAt(5014);
    }

    public final int[] getRightAnchorAlt() {
        return anchorAt(5015);
    }

    public final int[] getTopAnchor() {
        return anchorAt(5017);
    }

    public final int[] getBottomAnchor() {
        return anchorAt(5016);
    }

    /**
     * anchorData offsets are shifted by anchorX and anchorY here, unlike getPanelPosition, which
     * uses contentY.
     */
    private final int[] anchorAt(int id) {
        int[] pos = context.assets.findAnchor(anchorData, id, false);
        pos[0] += context.anchorX();
        pos[1] += context.anchorY();
        return pos;
    }

    /**
     * Pops text ids and sides together so the two lists stay paired, then rewinds to the first
     * line without opening it.
     */
    public final void clearQueue() {
        ChoiceMenu menu = choiceMenu;
        while (menu.textIds.size > 0) {
            menu.textIds.pop();
            menu.sides.pop();
        }
        menu.index = 0;
    }

    /**
     * textIds and sides are pushed and popped in pairs so they stay the same length. history is
     * cleared and the menu restarts at its first line.
     */
    public final void enqueue(int textId, int side) {
        ChoiceMenu menu = choiceMenu;
        menu.textIds.push(textId);
        menu.sides.push(side);
        menu.history.setData(null);
        menu.index = 0;
        menu.openLine(menu.index);
    }

    /**
     * menu.index must lie within textIds; clearQueue resets it to 0 even when the lists are empty.
     */
    public final int getCurrentLine() {
        ChoiceMenu menu = choiceMenu;
        return menu.textIds.get(menu.index);
    }

    /**
     * Has no effect once the menu has finished, so pendingSwitch is set only while lines remain.
     */
    public final void requestSwitch() {
        if (!choiceMenu.isFinished()) {
            pendingSwitch = true;
            if (choiceMenu.currentSide() == 0) {
                playEnterAnimation();
                return;
            }
            playExitAnimation();
        }
    }

    /**
     * requestSwitch and update play sequence 3 when the current side is 0 and sequence 4
     * otherwise.
     */
    private final void playEnterAnimation() {
        animator.play(3, 1, -1);
    }

    private final void playExitAnimation() {
        animator.play(4, 1, -1);
    }

    /**
     * Also requires animator.state to be 0, so a finished menu is not reported while the animator
     * state is non-zero.
     */
    public final boolean isMenuFinished() {
        if (choiceMenu.isFinished() && animator.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens screen 101 and marks the reply as an exit answer for onReply.
     */
    public final void requestExit() {
        context.consumeKey();
        awaitingReply = true;
        context.setScreen(101, 0);
    }

    public final boolean isOutOfHits() {
        if (hitsRemaining == 0) {
            return true;
        }
        return false;
    }

    public final void resetHits() {
        hitsRemaining = 5;
    }

    /**
     * Plays the same sequence as loseHit without changing hitsRemaining.
     */
    public final void playFlashAnimation() {
        animator.playSequence(2, 1, 0, 1);
    }

    /**
     * Floored at 0, and sequence 2 plays even when no hit was left to lose.
     */
    public final void loseHit() {
        hitsRemaining--;
        if (hitsRemaining < 0) {
            hitsRemaining = 0;
        }
        animator.playSequence(2, 1, 0, 1);
    }

    /**
     * Misses are capped at 4 to match the trail sprites, and the side overlay is reloaded only
     * when the index changes. setOverlay(3, 6) leaves 4 misses and loads overlayIds[3], which is
     * 32.
     */
    public final void setOverlay(int newIndex, int newMisses) {
        missesRemaining = newMisses;
        if (missesRemaining > 4) {
            missesRemaining = 4;
        }
        if (newIndex != overlayIndex) {
            overlayIndex = newIndex;
            if (sideOverlay != null) {
                context.assets.free(sideOverlay, 0);
                sideOverlay = null;
            }
            sideOverlay = context.assets.load(overlayIds[newIndex]);
        }
    }

    /**
     * Floored at 0; plays sequence 1, where loseHit plays sequence 2.
     */
    public final void loseMiss() {
        missesRemaining--;
        if (missesRemaining < 0) {
            missesRemaining = 0;
        }
        animator.playSequence(1, 1, 0, 1);
    }

    public final boolean isOutOfMisses() {
        if (missesRemaining == 0) {
            return true;
        }
        return false;
    }

    public final int getMissesRemaining() {
        return missesRemaining;
    }

    public final void openMenu() {
        context.setHud(3, 0);
    }

    /**
     * Panel anchors use contentY for the vertical offset.
     */
    private final int[] getPanelPosition(int id) {
        int[] pos = context.assets.findAnchor(panelImage, id, false);
        pos[0] += context.anchorX();
        pos[1] += context.contentY();
        return pos;
    }

    /**
     * The caller's subtitle becomes the body text laid out in panel anchor 6001, while text 85
     * fills the subtitle line. Confirming completes the stage.
     */
    public final void showInfoPrompt(String title, String subtitle) {
        resultKind = 0;
        setupDialog(title, context.text(85), subtitle, 1, -1);
        context.sound().play(522);
    }

    /**
     * Works like showInfoPrompt but uses text 86; confirming also completes the stage.
     */
    public final void showWarningPrompt(String title, String subtitle) {
        resultKind = 2;
        setupDialog(title, context.text(86), subtitle, 1, -1);
        context.sound().play(522);
    }

    /**
     * Uses answer type 0 and sound 502; confirming opens the exit request instead of completing
     * the stage.
     */
    public final void showErrorPrompt(String title, String subtitle) {
        resultKind = 1;
        setupDialog(title, context.text(87), subtitle, 0, -1);
        context.sound().play(502);
    }

    /**
     * flagIndex gives the prompt a second reveal, but only when that flag is unset; confirming
     * completes the stage.
     */
    public final void showChoicePrompt(String title, String subtitle, int flagIndex) {
        resultKind = 3;
        setupDialog(title, context.text(88), subtitle, 1, flagIndex);
        context.sound().play(522);
    }

    /**
     * Uses answer type 0 and sound 502, like the error prompt; confirming opens the exit request.
     */
    public final void showConfirmPrompt(String title, String subtitle) {
        resultKind = 4;
        setupDialog(title, context.text(89), subtitle, 0, -1);
        context.sound().play(502);
    }

    public final void showScorePrompt(String title, int score) {
        String subtitle = "";
        String body;
        // A new record is stored before the dialog shows and text 104 is chosen; otherwise text
        // 105. Both receive the score and the record held when the stage began as strings.
        if (context.isNewRecord(kind, score)) {
            context.setRecord(kind, score);
            body = context.formatText(104,
                    new String[]{String.valueOf(score),
                    String.valueOf(record)});
        } else {
            body = context.formatText(105,
                    new String[]{String.valueOf(score),
                    String.valueOf(record)});
        }
        // The subtitle line is left empty, and confirming opens the exit request.
        resultKind = 5;
        setupDialog(title, subtitle, body, 1, -1);
        context.sound().play(522);
    }

    /**
     * Enters phase 2 with the reveal at step 0 and lays the body out in panel anchor 6001. A
     * flagIndex of -1 never enables the second reveal. Any other index enables it only when
     * iconFlags[flagIndex] is false, and setFlag is then called for that index; for example,
     * flagIndex 2 with iconFlags[2] false enables it.
     */
    private final void setupDialog(String titleArg, String subtitleArg, String body, int answerArg, int flagIndex) {
        phase = 2;
        titleText = titleArg;
        subtitleText = subtitleArg;
        answerType = answerArg;
        if (flagIndex == -1) {
            altActionEnabled = false;
        } else {
            if (context.iconFlags[flagIndex]) {
                altActionEnabled = false;
            } else {
                context.setFlag(flagIndex);
                altActionEnabled = true;
            }
        }
        int[] pos = getPanelPosition(6001);
        context.showText(body, pos[0], pos[1], pos[2], pos[3]);
        stepIndex = 0;
        context.setHud(1, 0);
    }

    private final void drawDialog(GraphicsContext gc) {
        gc.setOrigin(context.viewX(), context.anchorY());
        // stepIndex reveals the dialog one part per update call: title at 1, subtitle at 2,
        // button at 3, answer image at 4, HUD at 5.
        if (stepIndex > 0) {
            int[] pos = getPanelPosition(5002);
            int height = context.assets.heightOf(labelImage);
            int width = Math.max(context.font.getStringWidth(titleText) + 5, context.assets.widthOf(labelImage));
            context.assets.drawSized(gc, labelImage, pos[0], pos[1], width, -1, Graphics.HCENTER | Graphics.TOP);
            context.font.drawString(gc, titleText, pos[0], pos[1] + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (stepIndex > 1) {
            int[] pos = getPanelPosition(5003);
            context.font.drawString(gc, subtitleText, pos[0], pos[1], Graphics.HCENTER | Graphics.TOP);
        }
        if (stepIndex > 2) {
            int[] pos = getPanelPosition(5004);
            context.assets.drawAligned(gc, imgButton, pos[0], pos[1], Graphics.LEFT | Graphics.TOP);
            int width = context.assets.widthOf(imgButton);
            int height = context.assets.heightOf(imgButton);
            if (stepIndex > 3) {
                if (answerType == 0) {
                    context.assets.drawAligned(gc, imgAnswer, pos[0] + (width >> 1), pos[1] + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    context.assets.drawAligned(gc, imgAnswerAlt, pos[0] + (width >> 1), pos[1] + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        if (stepIndex > 4) {
            context.drawHud(gc);
        }
    }

    /**
     * Checks the current kind without storing anything, unlike showScorePrompt.
     */
    public final boolean isNewRecord(int score) {
        return context.isNewRecord(kind, score);
    }

    public final void drawNumber(GraphicsContext gc, int x, int y, int value) {
        drawNumberAligned(gc, x, y, value, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sums the widths of the digit images. value must be non-negative, since a minus sign would
     * give a negative digit index.
     */
    private final int measureDigitsWidth(int value) {
        String digits = String.valueOf(value);
        int length = digits.length();
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            sum += context.assets.widthOf(digitImages[digit]);
        }
        return sum;
    }

    /**
     * Returns the height of the tallest digit in value.
     */
    private final int measureDigitsHeight(int value) {
        String digits = String.valueOf(value);
        int length = digits.length();
        int max = 0;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            max = Math.max(max, context.assets.heightOf(digitImages[digit]));
        }
        return max;
    }

    /**
     * Flag bits: HCENTER centres horizontally, RIGHT right-aligns, VCENTER centres vertically and
     * BOTTOM bottom-aligns. With none set, x and y are the top-left of the first digit; HCENTER |
     * VCENTER centres the number on (x, y).
     */
    private void drawNumberAligned(GraphicsContext gc, int x, int y, int value, int flags) {
        String digits = String.valueOf(value);
        int xx = x;
        int yy = y;
        int length = digits.length();
        // With the digits 1 and 2 at widths 8 and 10, HCENTER at x = 50 starts drawing at 50 - 9 =
        // 41.
        if ((flags & Graphics.HCENTER) != 0) {
            xx = x - (measureDigitsWidth(value) >> 1);
        } else if ((flags & Graphics.RIGHT) != 0) {
            xx = x - measureDigitsWidth(value);
        }
        if ((flags & Graphics.VCENTER) != 0) {
            yy = y - (measureDigitsHeight(value) >> 1);
        } else if ((flags & Graphics.BOTTOM) != 0) {
            yy = y - measureDigitsHeight(value);
        }
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            context.assets.drawAligned(gc, digitImages[digit], xx, yy, Graphics.LEFT | Graphics.TOP);
            xx += context.assets.widthOf(digitImages[digit]);
        }
    }

    /**
     * Shown at most once per stage once confirmed. It loads the dialog image, lays the text out in
     * the image's anchor 6001 and enters phase 4, where FIRE leads to the countdown. The key is
     * consumed before phase 4 begins.
     */
    public final void showMessage(String message, int imageId) {
        if (messageDone) {
            return;
        }
        context.consumeKey();
        dialogImage = context.assets.load(imageId);
        int[] pos = context.assets.findAnchor(dialogImage, 6001, false);
        pos[0] += context.anchorX();
        pos[1] += context.contentY();
        context.showText(message, pos[0], pos[1], pos[2], pos[3]);
        phase = 4;
    }

    /**
     * Counts paint calls since the round ended, from 0 to 3; initRound resets it.
     */
    private int flashTicks;
}
