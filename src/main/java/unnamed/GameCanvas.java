/*
 * Runs a crystal-swapping battle game as a frame-driven state machine on a 176 by 208 full-screen
 * canvas. The game thread repaints about every 100 ms, and paint calls updateState, which runs one
 * frame of the current numbered state. TimerThread calls handleInput every 50 ms to pass the held
 * key to the open dialog or list. setState raises stateChanged, so a state spends its first frame
 * on set-up and does its work on later frames, and previousState lets menus return to the screen
 * that opened them. The board is a 23-row by 11-column int array that findMatches, dropTiles and
 * fillRandom edit, while buildBoard, layoutBoard and drawGrid turn it into positioned tiles.
 */
package unnamed;

import MagicCrystal2.MIDletGame;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Most fields are static, so every instance shares them; initGame resets the input, menu and
 * counter fields, while the per-instance fields hold the loader, the sound player, the current
 * Graphics and the game thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * keyHeld stays true from a recorded press until release and gates every key check; keyBusy
   * stops a second press from replacing the first while one is down; stateChanged marks the first
   * frame after a state switch.
   */
  private static boolean keyHeld, stateChanged, keyBusy;
  private static Dialog menu;
  private static Font boldFont, smallFont;
  private static NetClient netClient;
  /**
   * cursorCol and cursorRow are board coordinates, kept to columns 1 to 9 and rows 10 to 18 during
   * play; the three counters time frames inside a state; gameAction and keyCode describe the held
   * key.
   */
  private static int cursorCol, cursorRow, frameCounter, tickCounter, delayCounter, gameAction, keyCode;
  /**
   * matchCount is how many board indexes the last findMatches call stored in matchIndexes, which
   * state 9 allocates with one slot for each of the 253 board cells.
   */
  private static int matchCount;
  private static int[] matchIndexes;
  /**
   * matchScore sums the matched tiles over one cascade and comboMultiplier counts the passes that
   * found matches; state 32 or state 27 multiplies them into the score and zeroes both.
   */
  private static int matchScore;
  private static int comboMultiplier;
  private static ListMenu popup;
  private static Menu menuA, menuB, menuC;
  private static TextField registerCodeDialog, registerInputDialog;
  private GameCanvas owner;
  private Graphics graphics;
  public int state;
  private int previousState;
  private GameLoader gameData;
  private MusicManager soundPlayer;
  private Thread gameThread;
  /**
   * swapFlag means a first tile is selected; swapped means the second press hit one of its eight
   * neighbours and the two tile values were exchanged.
   */
  private static boolean swapFlag = false, swapped = false;
  private static boolean success = false;
  private static boolean resumeCountdown = false;
  private static boolean found = false;
  private static boolean[] scratch = null;
  /**
   * One-element out parameter shared by findMatches, dropTiles and checkValid: the array reports
   * what was found, and the boolean return value reports failure.
   */
  private static boolean[] matchFlags = new boolean[1];
  private static byte[] netBytes = null;
  private static int tileFrameIndex = 0;
  private static int pulseIndex = 0;
  /**
   * The target fields describe the second tile of a swap and the swap fields describe the first:
   * row, column, board index (row * 11 + col) and the tile value read there.
   */
  private static int targetCol = 0, swapTileB = 0, targetIndex = 0, targetRow = 0;
  private static int swapSourcePos = 0, swapTileA = 0, swapIndex = 0, swapRow = 0;
  private static int loopIndex = 0;
  /**
   * Bottom rows of the gaps that dropTiles found in one column, sized for the 23 rows.
   */
  private static int[] gapRows = null;
  /**
   * One-element arrays that BoardSource.decode fills in buildBoard with the last and first visible
   * column and row.
   */
  private static int[] lastCol = new int[1];
  private static int[] lastRow = new int[1];
  /**
   * Number of cells filed in each of the 23 diagonals of cellGrid, rebuilt by buildBoard.
   */
  private static int[] columnHeights = new int[23];
  /**
   * Where layoutBoard found the cursor cell inside cellGrid: the diagonal index and the slot
   * within that diagonal.
   */
  private static int cursorCellRow = 0, cursorCellCol = 0;
  private static int rangeMax = 0, rangeMin = 0;
  private static int enemyAttack = 0;
  private static int enemyDefense = 0, playerAttack = 0;
  private static int playerDefense = 0;
  /**
   * Copy of the board with rows 1 to 9, columns 1 to 9 cleared, so that state 32 only finds
   * matches below row 9.
   */
  private static int[] boardSnapshot = null;
  private static int[] firstCol = new int[1];
  private static int[] firstRow = new int[1];
  private static int cellCount = 0;
  private static int gameScore = 0;
  /**
   * Cells grouped by diagonal: the first index is (row - firstRow) + (col - firstCol), and the
   * second runs in row order within that diagonal.
   */
  private static Cell[][] cellGrid = new Cell[23][11];
  private static TimerThread timerThread = null;
  private static Random random = new Random();
  private static String messageText = null;
  private static String[] matchLabels = null;

  /**
   * Switches to state and stores the old state as previousState; stateChanged makes the new state
   * run its set-up branch on the next frame. Asking for the current state does nothing, so set-up
   * is not repeated.
   */
  private void setState(int state) {
    if (this.state != state) {
      synchronized (this) {
        stateChanged = true;
        previousState = this.state;
        this.state = state;
      }
    }
  }

  /**
   * Like setState(int), but stores prev as previousState instead of the current state, so the
   * target can later return to prev; for example, setState(25, 23) opens sound options that return
   * to the pause menu.
   */
  public final void setState(int prev, int state) {
    if (this.state != state) {
      synchronized (this) {
        stateChanged = true;
        previousState = prev;
        this.state = state;
      }
    }
  }

  /**
   * When the canvas is hidden, play (state 1) moves to the resume screen 15 with the pause menu 25
   * as its return state, and the title screen 5 moves to 15 with 5 as its return state; other
   * states keep running unchanged.
   */
  public final void hideNotify() {
    switch (state) {
      case 1:
        setState(25, 15);
        return;
      case 5:
        setState(5, 15);
        break;
    }
  }

  /**
   * Builds and initialises a canvas, returning null when initGame fails, as it does for a null
   * loader or a Menu that cannot be created.
   */
  public static GameCanvas createGame(GameLoader loader) {
    GameCanvas instance;
    success = (instance = new GameCanvas()).initGame(loader);
    if (!success) {
      return null;
    }
    return instance;
  }

  /**
   * All frame logic runs here under the canvas lock, so the synchronized key handlers and
   * handleInput cannot change key fields in the middle of a frame. The clip and font are set again
   * only when a different Graphics object arrives.
   */
  public final void paint(Graphics g) {
    synchronized (this) {
      if (this.graphics == null || this.graphics != g) {
        this.graphics = g;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setFont(boldFont);
      }
      updateState();
    }
  }

  public final void run() {
    try {
      long time = 0;
      long wait = 0;
      // The loop ends once gameThread refers to any other thread; every exit path sets it to null
      // before calling MIDletGame.exitGame.
      while (gameThread == Thread.currentThread()) {
        time = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        // Aims for one frame every 100 ms: a fast frame waits out the rest of the period and a
        // slow frame only yields. For example, a frame that took 30 ms waits 70 ms.
        if ((wait = System.currentTimeMillis() - time) < 100) {
          synchronized (this) {
            wait(100 - wait);
          }
        } else {
          Thread.yield();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void showNotify() {
  }

  /**
   * Starts the frame loop once; later calls see a non-null gameThread and do nothing.
   */
  public final void startThread() {
    synchronized (this) {
      if (gameThread == null) {
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
  }

  /**
   * Resets the shared key, menu and counter fields, creates the three Menu objects, starts the
   * input thread if none is running, and then enters the first loading state 2. Returns false
   * early for a null loader or a Menu that cannot be created.
   */
  private boolean initGame(GameLoader loader) {
    if (loader == null) {
      return false;
    }
    keyHeld = false;
    keyBusy = false;
    stateChanged = false;
    menu = null;
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    netClient = null;
    cursorCol = 0;
    cursorRow = 0;
    frameCounter = 0;
    tickCounter = 0;
    delayCounter = 0;
    gameAction = 0;
    keyCode = 0;
    matchCount = 0;
    matchIndexes = null;
    comboMultiplier = 0;
    popup = null;
    menuA = Menu.create();
    if (menuA == null) {
      return false;
    }
    menuB = Menu.create();
    if (menuB == null) {
      return false;
    }
    menuC = Menu.create();
    if (menuC == null) {
      return false;
    }
    registerCodeDialog = null;
    registerInputDialog = null;
    this.owner = this;
    this.graphics = null;

    this.gameData = loader;
    this.soundPlayer = loader.musicManager;

    // timerThread is static, so a later initialisation keeps the running input thread, which still
    // holds the canvas it was created with.
    if (timerThread == null) {
      timerThread = new TimerThread(this);
      timerThread.start();
    }
    setState(2);
    return true;
  }

  /**
   * Records only the first key of a press: keyBusy and keyHeld stay true until release, so another
   * key pressed in the meantime is ignored. An exception from getGameAction is recorded as no game
   * action, while the key code is still kept.
   */
  public final void keyPressed(int curKeyCode) {
    synchronized (this) {
      if (!keyBusy) {
        keyBusy = true;
        if (!keyHeld) {
          keyHeld = true;
          try {
            gameAction = getGameAction(curKeyCode);
          } catch (Exception e) {
            gameAction = 0;
            e.printStackTrace();
          }
          keyCode = curKeyCode;
        }
      }
    }
  }

  /**
   * Clears the held key so that frame logic and handleInput stop acting on it; keyBusy is cleared
   * even when no key had been recorded.
   */
  public final void keyReleased(int releasedKey) {
    synchronized (this) {
      keyBusy = false;
      if (keyHeld) {
        keyHeld = false;
        keyBusy = false;
        gameAction = 0;
        keyCode = 0;
      }
    }
  }

  public final void keyRepeated(int repeatedKey) {
  }

  /**
   * Steps the crystal tiles through GameLoader.crystalAnimation by changing which large image
   * blockTiles draws from, and wraps back to the first entry after the last.
   */
  private void animateCrystals() {
    gameData.blockTiles.image = gameData.largeTileImages[GameLoader.crystalAnimation[tileFrameIndex]];
    tileFrameIndex++;
    if (tileFrameIndex > GameLoader.crystalAnimation.length - 1) {
      tileFrameIndex = 0;
    }
  }

  /**
   * Steps the cursor and selection effect tiles through GameLoader.effectAnimation in the same
   * way, with its own index.
   */
  private void animateEffects() {
    gameData.effectTiles.image = gameData.effectImages[GameLoader.effectAnimation[pulseIndex]];
    pulseIndex++;
    if (pulseIndex > GameLoader.effectAnimation.length - 1) {
      pulseIndex = 0;
    }
  }

  /**
   * Creates the Dialog on the first call and reuses it on later frames, drawing it over a black
   * screen each frame. Callers set menu to null once Dialog.isDone, so the next dialog state gets
   * a fresh one. A dialog that cannot be created, prepared or drawn ends the program.
   */
  private void showMenu(String title, String[] commands, int type) {
    if (title == null || commands == null) {
      return;
    }
    if (menu == null) {
      menu = Dialog.create(title, commands, type, 176, 208);
      if (menu == null) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      success = menu.prepare(0);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      // The key that opened the dialog is forgotten so that it does not also act inside the
      // dialog.
      Dialog.setActive(true);
      synchronized (this) {
        keyHeld = false;
        keyBusy = false;
        gameAction = 0;
        keyCode = 0;
      }
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    success = menu.draw(graphics);
    if (!success) {
      synchronized (this) {
        if (gameThread != null) {
          gameThread = null;
        }
      }
      MIDletGame.exitGame();
    }
  }

  /**
   * Runs one frame of the current state. Most cases first check stateChanged: the entry frame does
   * set-up and often draws nothing more, and later frames draw the screen and choose the next
   * state.
   */
  private void updateState() {
    if (graphics == null) {
      return;
    }
    synchronized (this) {
      switch (state) {
        case 1:
          {
            // Entry frame of play: clears any half-made swap and the held key and skips drawing,
            // so resuming from the pause menu always drops a pending selection.
            if (stateChanged) {
              stateChanged = false;
              frameCounter = 0;
              tickCounter = 0;
              delayCounter = 0;
              swapFlag = false;
              swapped = false;
              swapTileB = 0;
              targetIndex = 0;
              targetCol = 0;
              targetRow = 0;
              swapTileA = 0;
              swapIndex = 0;
              swapSourcePos = 0;
              swapRow = 0;
              synchronized (this) {
                keyHeld = false;
                keyBusy = false;
                gameAction = 0;
                keyCode = 0;
              }
              break;
            }
            animateCrystals();
            animateEffects();
            if (keyHeld) {
              int keyHandled = 0;
              switch (keyCode) {
                case -7:
                  keyHandled = 1;
                  setState(25);
                  break;
                case -6:
                  keyHandled = 1;
                  setState(25);
                  break;
              }
              // a soft key opens the pause menu and skips this frame
              if (keyHandled != 0) {
                break;
              }
              switch (gameAction) {
                // Each direction moves the cursor once every second frame while it is held
                // (delayCounter must pass 1), about every 200 ms at 100 ms per frame, clamped to
                // rows 10 to 18 and columns 1 to 9.
                case UP:
                  delayCounter++;
                  if (delayCounter > 1) {
                    delayCounter = 0;
                    cursorRow--;
                    if (cursorRow < 10) {
                      cursorRow = 10;
                    }
                  }
                  break;
                case LEFT:
                  delayCounter++;
                  if (delayCounter > 1) {
                    delayCounter = 0;
                    cursorCol--;
                    if (cursorCol < 1) {
                      cursorCol = 1;
                    }
                  }
                  break;
                case RIGHT:
                  delayCounter++;
                  if (delayCounter > 1) {
                    delayCounter = 0;
                    cursorCol++;
                    if (cursorCol > 9) {
                      cursorCol = 9;
                    }
                  }
                  break;
                case DOWN:
                  delayCounter++;
                  if (delayCounter > 1) {
                    delayCounter = 0;
                    cursorRow++;
                    if (cursorRow > 18) {
                      cursorRow = 18;
                    }
                  }
                  break;
                // The first FIRE stores the tile under the cursor as the swap source. The second
                // FIRE swaps with the cursor tile if it is one of the eight neighbours, diagonals
                // included, and otherwise drops the selection. Example: a source at row 12, column
                // 4 and a target at row 13, column 5 match the row + 1, column + 1 case and are
                // swapped.
                case FIRE:
                  delayCounter++;
                  if (delayCounter > 1) {
                    delayCounter = 0;
                    if (!swapFlag) {
                      swapFlag = true;
                      swapRow = cursorRow;
                      swapSourcePos = cursorCol;
                      int[] entries = gameData.board.cells;
                      // Board index is row * 11 + col; row 12, column 4 gives 136.
                      swapIndex = swapRow * 11 + swapSourcePos;
                      swapTileA = entries[swapIndex];
                    } else {
                      targetRow = cursorRow;
                      targetCol = cursorCol;
                      int[] entries = gameData.board.cells;
                      targetIndex = targetRow * 11 + targetCol;
                      swapTileB = entries[targetIndex];
                      if (targetRow == swapRow && targetCol == swapSourcePos + 1) {
                        swapped = true;
                      } else if (targetRow == swapRow - 1 && targetCol == swapSourcePos) {
                        swapped = true;
                      } else if (targetRow == swapRow - 1 && targetCol == swapSourcePos + 1) {
                        swapped = true;
                      } else if (targetRow == swapRow - 1 && targetCol == swapSourcePos - 1) {
                        swapped = true;
                      } else if (targetRow == swapRow + 1 && targetCol == swapSourcePos) {
                        swapped = true;
                      } else if (targetRow == swapRow + 1 && targetCol == swapSourcePos + 1) {
                        swapped = true;
                      } else if (targetRow == swapRow + 1 && targetCol == swapSourcePos - 1) {
                        swapped = true;
                      } else if (targetRow == swapRow && targetCol == swapSourcePos - 1) {
                        swapped = true;
                      } else {
                        swapFlag = false;
                        swapped = false;
                        targetRow = 0;
                        targetCol = 0;
                        swapRow = 0;
                        swapSourcePos = 0;
                      }
                      // Only the int board changes here; cellGrid is rebuilt from the screen
                      // source later, in the match states.
                      if (swapped) {
                        entries = gameData.board.cells;
                        entries[swapIndex] = swapTileB;
                        entries[targetIndex] = swapTileA;
                      }
                    }
                  }
                  break;
              }
              // The view is recentred on the cursor only on frames with a key held.
              layoutBoard();
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            drawGrid();
            drawStatusBars();
            drawPlayerPanel(false, false, "Request");
            // The swap is resolved after drawing, so the exchanged tiles show for one frame before
            // state 32 looks for matches.
            if (swapped) {
              swapFlag = false;
              swapped = false;
              targetRow = 0;
              targetCol = 0;
              swapRow = 0;
              swapSourcePos = 0;
              setState(32);
            }
            // Every 10 frames, about once a second, the turn timer drops by the current level's
            // drain; reaching zero clamps it to 0 and lets the enemy attack in state 28.
            tickCounter++;
            if (tickCounter >= 10) {
              tickCounter = 0;
              gameData.turnTime[0] -= GameLoader.turnTimeDrain[gameData.levelIndex[0]];
              if (gameData.turnTime[0] <= 0L) {
                gameData.turnTime[0] = 0L;
                setState(28);
              }
            }
            break;
          }

        // Loading step: while gameData is idle, the entry frame calls gameData.setState(1); while
        // gameData.loading is true, a progress bar is drawn for its states 0 and 1; once it is
        // idle again, the state moves on to 3.
        case 2:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(1);
            } else {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              setState(3);
            }
          } else {
            switch (gameData.state) {
              case 0:
              case 1:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  GameLoader.drawLoadingBar(gameData, graphics);
                  break;
                }
            }
          }
          break;

        // Same loading pattern for loader step 6, then the sound options 23 open with the logo
        // state 4 as their return state.
        case 3:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(6);
            } else {
              setState(4, 23);
            }
          } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            switch (gameData.state) {
              case 0:
              case 6:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  GameLoader.drawLoadingBar(gameData, graphics);
                  break;
                }
            }
          }
          break;

        // Loads step 4, then shows gameData.logoImage centred on white for 21 frames and drops the
        // image before the title screen 5.
        case 4:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(4);
            } else {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(16777215);
              graphics.fillRect(0, 0, 176, 208);
              graphics.drawImage(
                  gameData.logoImage,
                  (176 - gameData.logoImage.getWidth()) / 2,
                  (208 - gameData.logoImage.getHeight()) / 2,
                  20);
              frameCounter++;
              if (frameCounter > 20) {
                frameCounter = 0;
                synchronized (this) {
                  gameData.logoImage = null;
                  System.gc();
                }
                setState(5);
              }
            }
          } else {
            switch (gameData.state) {
              case 0:
              case 4:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  break;
                }
            }
          }
          break;

        // Title screen after loader step 7: the title image is centred with demoPrompt[0] along
        // the bottom edge, and any held key frees the image and opens the main menu 17.
        case 5:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(7);
            } else {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              int drawX = (176 - gameData.titleImage.getWidth()) / 2;
              int drawY = (208 - gameData.titleImage.getHeight()) / 2;
              graphics.drawImage(gameData.titleImage, drawX, drawY, 20);
              graphics.setColor(16777215);
              graphics.setFont(boldFont);
              drawX = 88;
              drawY = 208 - boldFont.getHeight();
              graphics.drawString(GameLoader.demoPrompt[0], drawX, drawY, 17);
              if (keyHeld) {
                synchronized (this) {
                  gameData.titleImage = null;
                  System.gc();
                }
                setState(17);
              }
            }
          } else {
            switch (gameData.state) {
              case 0:
              case 7:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  break;
                }
            }
          }
          break;

        // Connection check: a saved registration (registered[0] == 1) goes straight to the main
        // menu. Otherwise the entry frame shows a waiting message and creates the network client,
        // ending the program if that fails.
        case 6:
          if (stateChanged) {
            stateChanged = false;
            if (gameData.registered[0] == 1) {
              setState(17);
            } else {
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              graphics.setClip(0, 0, 176, 208);
              graphics.setFont(boldFont);
              graphics.setColor(16777215);
              String data = "Testing Connection...";
              int x = 88;
              int y = (208 - boldFont.getHeight()) / 2;
              graphics.drawString(data, x, y, 17);
              if (netClient == null) {
                netClient = NetClient.create();
                if (netClient == null) {
                  synchronized (this) {
                    if (gameThread != null) {
                      gameThread = null;
                    }
                  }
                  MIDletGame.exitGame();
                }
              }
            }
          } else {
            // The next frame blocks in checkValid until the reply arrives: a failed request or an
            // IsValid=0 reply ends the program, and IsValid=1 opens the register form 7.
            String url = "http://localhost:8080/dgsr18/WAP/test.php";
            System.out.println(url);
            success = checkValid(matchFlags, url);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            if (!matchFlags[0]) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            } else {
              setState(7);
            }
          }
          break;

        // Register form: skipped for a saved registration; otherwise both text fields are drawn
        // every frame, and a confirmation with result 0 moves to the sending state 8.
        case 7:
          if (stateChanged) {
            stateChanged = false;
            if (gameData.registered[0] == 1) {
              setState(17);
            }
          } else {
            showRegisterForm(GameLoader.okCancelOptions[0]);
            if (registerInputDialog.confirmed) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (registerInputDialog.result) {
                case 0:
                  // Clearing confirmed lets the form be confirmed again if the code is rejected
                  // and the state returns to 7.
                  registerCodeDialog.confirmed = false;
                  registerInputDialog.confirmed = false;
                  setState(8);
                  break;
              }
            }
          }
          break;

        // The entry frame draws a waiting message and the next frame sends the typed code,
        // blocking in checkValid until the reply.
        case 8:
          if (stateChanged) {
            stateChanged = false;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.setFont(boldFont);
            String data = "Registering...";
            int x = 88;
            int y = 104;
            graphics.drawString(data, x, y, 17);
          } else {
            String url =
                "http://localhost:8080/dgsr18/WAP/register_code.php?reg_id=YOUR_REG_ID&reg_code="
                    + registerInputDialog.getText();
            success = checkValid(matchFlags, url);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            // On success, the network client and both fields are released, registration is saved
            // in record 7, and the main menu opens; otherwise the top field shows the error and
            // the input is cleared for another try.
            if (matchFlags[0]) {
              if (netClient != null) {
                netClient.close();
                netClient = null;
                System.gc();
              }
              if (registerCodeDialog != null) {
                registerCodeDialog = null;
                System.gc();
              }
              if (registerInputDialog != null) {
                registerInputDialog = null;
                System.gc();
              }
              gameData.registered[0] = 1;
              GameLoader.saveRecord(gameData.registered[0], 7);
              setState(17);
            } else {
              registerCodeDialog.setText("Register Code is invalid!");
              registerInputDialog.setText("");
              setState(7);
            }
          }
          break;

        // Loads step 5, resets the cascade counters, allocates matchIndexes once, then opens level
        // select 18.
        case 9:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(5);
            } else {
              matchCount = 0;
              comboMultiplier = 0;
              if (matchIndexes == null) {
                matchIndexes = new int[253];
              }
              setState(18);
            }
          } else {
            switch (gameData.state) {
              case 0:
              case 5:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  GameLoader.drawLoadingBar(gameData, graphics);
                  break;
                }
            }
          }
          break;

        // Starts the level in levelIndex: it resets counters, scores, both health values and the
        // turn timer, picks a requested crystal, copies the level's 253 cells into the board and
        // fills the empty cells of rows 1 to 18, columns 1 to 9.
        case 10:
          if (stateChanged) {
            stateChanged = false;
          } else {
            frameCounter = 0;
            tickCounter = 0;
            delayCounter = 0;
            cursorCol = 5;
            cursorRow = 14;
            gameScore = 0;
            gameData.roundTime[0] = 1000;
            gameData.levelScore[0] = 0;
            gameData.enemyHealth[0] = 100;
            gameData.playerHealth[0] = 100;
            // Math.abs(nextInt()) % 9 is 0 to 8, so the requested type is 2 to 10, the same range
            // fillRandom gives crystals.
            gameData.requestedCrystal[0] = Math.abs(random.nextInt()) % 9 + 1 + 1;
            gameData.turnTime[0] = GameLoader.turnTimeFull;
            int[] entries = gameData.board.cells;
            // Copies indexes 0 to 252 in order: loopIndex 253 gives copyIndex 0, and loopIndex 1
            // gives 252.
            loopIndex = 253;
            while (loopIndex > 0) {
              int copyIndex = 253 - loopIndex;
              entries[copyIndex] = gameData.levelData[copyIndex];
              loopIndex--;
            }
            success = fillRandom(1, 1, 18, 9);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            // The key that chose the level is forgotten so that play does not start with it held.
            synchronized (this) {
              keyHeld = false;
              keyBusy = false;
              gameAction = 0;
              keyCode = 0;
            }
            buildBoard();
            layoutBoard();
            setState(1);
          }
          break;

        // Lost a life: the entry frame removes one life without going below 0 and saves a new
        // highest level and level best. Later frames show TRY AGAIN while lives remain, and after
        // 11 frames either restart the level in 10 or go to the end screen 12 when no life is
        // left.
        case 11:
          if (stateChanged) {
            stateChanged = false;
            gameData.livesLeft[0]--;
            if (gameData.livesLeft[0] <= 0) {
              gameData.livesLeft[0] = 0;
            }
            if (gameData.highestLevel[0] < gameData.levelIndex[0]) {
              gameData.highestLevel[0] = gameData.levelIndex[0];
              GameLoader.saveRecord(gameData.levelIndex[0], 10);
            }
            // Records 2 to 6 hold the best scores of levels 0 to 4 and record 1 holds their sum;
            // for example, bests of 10, 20, 0, 0, 0 save a total of 30.
            if (gameData.levelScores[gameData.levelIndex[0]][0] < gameData.levelScore[0]) {
              gameData.levelScores[gameData.levelIndex[0]][0] = gameData.levelScore[0];
              GameLoader.saveRecord(
                  gameData.levelScores[gameData.levelIndex[0]][0], 2 + gameData.levelIndex[0]);
              gameData.totalScore[0] = 0;
              loopIndex = 5;
              while (loopIndex > 0) {
                gameData.totalScore[0] += gameData.levelScores[loopIndex - 1][0];
                loopIndex--;
              }
              GameLoader.saveRecord(gameData.totalScore[0], 1);
            }
          } else {
            if (gameData.livesLeft[0] > 0) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(16776960);
              graphics.setFont(boldFont);
              String string = "TRY AGAIN";
              int drawX = 88;
              int drawY = 104;
              graphics.drawString(string, drawX, drawY, 17);
            }
            frameCounter++;
            if (frameCounter > 10) {
              frameCounter = 0;
              gameData.roundTime[0] = 1000;
              gameData.levelScore[0] = 0;
              if (gameData.livesLeft[0] > 0) {
                setState(10);
              } else {
                setState(12);
              }
            }
          }
          break;

        // End screen: saves records like state 11, then shows END DEMO while lives remain or GAME
        // OVER otherwise, and moves to the play-again question 13 after a held key or 101 frames.
        case 12:
          if (stateChanged) {
            stateChanged = false;
            frameCounter = 0;
            if (gameData.highestLevel[0] < gameData.levelIndex[0]) {
              gameData.highestLevel[0] = gameData.levelIndex[0];
              GameLoader.saveRecord(gameData.levelIndex[0], 10);
            }
            if (gameData.levelScores[gameData.levelIndex[0]][0] < gameData.levelScore[0]) {
              gameData.levelScores[gameData.levelIndex[0]][0] = gameData.levelScore[0];
              GameLoader.saveRecord(
                  gameData.levelScores[gameData.levelIndex[0]][0], 2 + gameData.levelIndex[0]);
              gameData.totalScore[0] = 0;
              loopIndex = 5;
              while (loopIndex > 0) {
                gameData.totalScore[0] += gameData.levelScores[loopIndex - 1][0];
                loopIndex--;
              }
              GameLoader.saveRecord(gameData.totalScore[0], 1);
            }
          } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (keyHeld) {
              frameCounter = 0;
              setState(13);
            } else {
              frameCounter++;
              if (frameCounter > 100) {
                frameCounter = 0;
                setState(13);
              }
            }
            if (gameData.livesLeft[0] > 0) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(16776960);
              graphics.setFont(boldFont);
              String string = "END DEMO";
              int drawX = 88;
              int drawY = 104;
              graphics.drawString(string, drawX, drawY, 17);
            } else {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(16776960);
              graphics.setFont(boldFont);
              String string = "GAME OVER";
              int drawX = 88;
              int drawY = 104;
              graphics.drawString(string, drawX, drawY, 17);
            }
          }
          break;

        // Play-again dialog: result 0 goes back through loading state 9 to level select, and -1
        // goes to the main menu.
        case 13:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showMenu(GameLoader.playAgainPrompt[0], GameLoader.yesNoOptions[0], 0);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case -1:
                  setState(17);
                  break;
                case 0:
                  setState(9);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Quit: clearing timerThread and gameThread makes both thread loops end before the MIDlet
        // exits.
        case 14:
          if (stateChanged) {
            stateChanged = false;
          } else {
            synchronized (this) {
              if (timerThread != null) {
                timerThread = null;
              }
            }
            synchronized (this) {
              if (gameThread != null) {
                gameThread = null;
              }
            }
            MIDletGame.exitGame();
          }
          break;

        // Resume screen after the canvas was hidden: demoPrompt[0] shows until a key is held, then
        // delayCounter counts down 30 frames while delayCounter / 10 is drawn (3 on the first
        // frame, then 2, 1 and 0), and the state returns to previousState with 15 recorded as its
        // caller.
        case 15:
          if (stateChanged) {
            stateChanged = false;
            resumeCountdown = false;
            delayCounter = 30;
            synchronized (this) {
              keyHeld = false;
              keyBusy = false;
              gameAction = 0;
              keyCode = 0;
            }
          } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setFont(boldFont);
            if (!resumeCountdown) {
              graphics.setColor(16776960);
              String string = GameLoader.demoPrompt[0];
              int drawX = 88;
              int drawY = 104;
              graphics.drawString(string, drawX, drawY, 17);
              if (keyHeld) {
                resumeCountdown = true;
              }
            } else {
              graphics.setColor(16776960);
              graphics.setFont(boldFont);
              String string = delayCounter / 10 + "";
              int drawX = 88;
              int drawY = 104;
              graphics.drawString(string, drawX, drawY, 17);
              delayCounter--;
              if (delayCounter <= 0) {
                delayCounter = 0;
                setState(15, previousState);
              }
            }
          }
          break;

        // Reloads loader step 6 after a sound setting changed, then goes to the logo 4 when the
        // change came from start-up, or back to sound options 23 with the original return state
        // kept.
        case 16:
          if (!gameData.loading) {
            if (stateChanged) {
              stateChanged = false;
              gameData.setState(6);
            } else {
              switch (previousState) {
                case 4:
                  setState(4);
                  break;
                default:
                  setState(previousState, 23);
                  break;
              }
            }
          } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            switch (gameData.state) {
              case 0:
              case 6:
                {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 208);
                  GameLoader.drawLoadingBar(gameData, graphics);
                  break;
                }
            }
          }
          break;

        // Main menu: items 0 to 5 lead to play through state 9, sound options, the score dialog
        // 19, help, about 21 and the quit question; sound options, help and quit get 17 as their
        // return state.
        case 17:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showListMenu(GameLoader.mainMenuItems[0], GameLoader.selectOptions[0], 2, 0);
            if (ListMenu.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (ListMenu.getResult()) {
                case 0:
                  setState(9);
                  break;
                case 1:
                  setState(17, 23);
                  break;
                case 2:
                  setState(19);
                  break;
                case 3:
                  setState(17, 20);
                  break;
                case 4:
                  setState(21);
                  break;
                case 5:
                  setState(17, 22);
                  break;
              }
              if (popup != null) {
                popup = null;
                System.gc();
              }
            }
          }
          break;

        case 18:
          if (stateChanged) {
            stateChanged = false;
            // The entry frame builds one label per unlocked level, levels 0 to highestLevel, plus
            // a Total line at the end.
            if (gameData.highestLevel[0] == 0) {
              matchLabels = new String[2];
              matchLabels[0] = GameLoader.levelNames[0][0] + " : " + gameData.levelScores[0][0];
              matchLabels[1] = "Total : " + gameData.totalScore[0];
            } else {
              // Example: highestLevel 2 gives 4 labels; loopIndex runs from 3 to 1 and fills
              // indexes 0 to 2, and Total goes to index 3.
              matchLabels = new String[gameData.highestLevel[0] + 1 + 1];
              loopIndex = matchLabels.length - 1;
              while (loopIndex > 0) {
                matchLabels[matchLabels.length - 1 - loopIndex] =
                    GameLoader.levelNames[0][matchLabels.length - 1 - loopIndex]
                        + " : "
                        + gameData.levelScores[matchLabels.length - 1 - loopIndex][0];
                loopIndex--;
              }
              matchLabels[matchLabels.length - 1] = "Total : " + gameData.totalScore[0];
            }
          } else {
            showListMenu(matchLabels, GameLoader.okCancelOptions[0], 0, 0);
            // the total line is not selectable
            success = ListMenu.setItemEnabled(matchLabels.length - 1, false);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            if (ListMenu.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              // A chosen level starts fresh with one life through state 10; -1 returns to the main
              // menu.
              switch (ListMenu.getResult()) {
                case -1:
                  setState(17);
                  break;
                case 0:
                  gameData.roundTime[0] = 1000;
                  gameData.livesLeft[0] = 1;
                  gameData.levelIndex[0] = 0;
                  gameData.levelScore[0] = 0;
                  setState(10);
                  break;
                case 1:
                  gameData.roundTime[0] = 1000;
                  gameData.livesLeft[0] = 1;
                  gameData.levelIndex[0] = 1;
                  gameData.levelScore[0] = 0;
                  setState(10);
                  break;
                case 2:
                  gameData.roundTime[0] = 1000;
                  gameData.livesLeft[0] = 1;
                  gameData.levelIndex[0] = 2;
                  gameData.levelScore[0] = 0;
                  setState(10);
                  break;
                case 3:
                  gameData.roundTime[0] = 1000;
                  gameData.livesLeft[0] = 1;
                  gameData.levelIndex[0] = 3;
                  gameData.levelScore[0] = 0;
                  setState(10);
                  break;
                case 4:
                  gameData.roundTime[0] = 1000;
                  gameData.livesLeft[0] = 1;
                  gameData.levelIndex[0] = 4;
                  gameData.levelScore[0] = 0;
                  setState(10);
                  break;
              }
              if (popup != null) {
                popup = null;
                System.gc();
              }
            }
          }
          break;

        // Shows the saved total score in an OK dialog and returns to the main menu.
        case 19:
          if (stateChanged) {
            stateChanged = false;
            messageText = "Score\n" + gameData.totalScore[0];
          } else {
            showMenu(messageText, GameLoader.okOptions[0], 1);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case 0:
                  setState(17);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Help dialog; OK returns to previousState, which is 17 or 25 depending on which menu
        // opened it.
        case 20:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showMenu(GameLoader.helpText[0], GameLoader.okOptions[0], 2);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case 0:
                  setState(previousState);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // About dialog built from the MIDlet-Version and MIDlet-Vendor application properties
        // followed by aboutText.
        case 21:
          if (stateChanged) {
            stateChanged = false;
            messageText = "Magic Crystal 2 : v.";
            messageText += MIDletGame.instance.getAppProperty("MIDlet-Version") + "\n";
            messageText += MIDletGame.instance.getAppProperty("MIDlet-Vendor") + "\n";
            messageText += GameLoader.aboutText[0];
          } else {
            showMenu(messageText, GameLoader.okOptions[0], 2);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case 0:
                  setState(previousState);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Quit question: result 0 moves to the exit state 14, and -1 returns to the menu that
        // asked.
        case 22:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showMenu(GameLoader.quitPrompt[0], GameLoader.yesNoOptions[0], 0);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case -1:
                  setState(previousState);
                  break;
                case 0:
                  setState(14);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Sound options: the entry frame copies the soundOptions labels and, for the current music
        // mode when it is not 0, appends ON or OFF from soundOn. Example: musicMode 1 with soundOn
        // 1 makes label 1 read its text plus " ON".
        case 23:
          if (stateChanged) {
            stateChanged = false;
            matchLabels = new String[GameLoader.soundOptions[0].length];
            loopIndex = matchLabels.length;
            while (loopIndex > 0) {
              matchLabels[matchLabels.length - loopIndex] =
                  GameLoader.soundOptions[0][matchLabels.length - loopIndex];
              if (gameData.musicMode[0] == matchLabels.length - loopIndex
                  && gameData.musicMode[0] != 0) {
                switch (gameData.soundOn[0]) {
                  case 0:
                    {
                      matchLabels[matchLabels.length - loopIndex] += " OFF";
                      break;
                    }
                  case 1:
                    {
                      matchLabels[matchLabels.length - loopIndex] += " ON";
                      break;
                    }
                }
              }
              loopIndex--;
            }
          } else {
            // Opened from start-up (previousState 4), the list uses selectOptions with type 3;
            // anywhere else it uses okCancelOptions with type 1. The current mode is preselected
            // in both cases.
            switch (previousState) {
              case 4:
                showListMenu(matchLabels, GameLoader.selectOptions[0], 3, gameData.musicMode[0]);
                break;
              default:
                showListMenu(matchLabels, GameLoader.okCancelOptions[0], 1, gameData.musicMode[0]);
                break;
            }
            if (ListMenu.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (ListMenu.getResult()) {
                case -1:
                  switch (previousState) {
                    case 4:
                      setState(4);
                      break;
                    default:
                      setState(previousState);
                      break;
                  }
                  break;
                // Mode 0 is saved in record 8 and the sound flag in record 9 (on at start-up, off
                // elsewhere), then state 16 reloads before returning.
                case 0:
                  gameData.musicMode[0] = 0;
                  success = GameLoader.saveRecord(gameData.musicMode[0], 8);
                  if (!success) {
                    synchronized (this) {
                      if (gameThread != null) {
                        gameThread = null;
                      }
                    }
                    MIDletGame.exitGame();
                  }
                  switch (previousState) {
                    case 4:
                      gameData.soundOn[0] = 1;
                      success = GameLoader.saveRecord(gameData.soundOn[0], 9);
                      if (!success) {
                        synchronized (this) {
                          if (gameThread != null) {
                            gameThread = null;
                          }
                        }
                        MIDletGame.exitGame();
                      }
                      setState(previousState, 16);
                      break;
                    default:
                      gameData.soundOn[0] = 0;
                      success = GameLoader.saveRecord(gameData.soundOn[0], 9);
                      if (!success) {
                        synchronized (this) {
                          if (gameThread != null) {
                            gameThread = null;
                          }
                        }
                        MIDletGame.exitGame();
                      }
                      setState(previousState, 16);
                      break;
                  }
                  break;
                // Mode 1 at start-up switches sound on directly; from a menu, the sound question
                // 24 decides soundOn.
                case 1:
                  gameData.musicMode[0] = 1;
                  success = GameLoader.saveRecord(gameData.musicMode[0], 8);
                  if (!success) {
                    synchronized (this) {
                      if (gameThread != null) {
                        gameThread = null;
                      }
                    }
                    MIDletGame.exitGame();
                  }
                  switch (previousState) {
                    case 4:
                      gameData.soundOn[0] = 1;
                      success = GameLoader.saveRecord(gameData.soundOn[0], 9);
                      if (!success) {
                        synchronized (this) {
                          if (gameThread != null) {
                            gameThread = null;
                          }
                        }
                        MIDletGame.exitGame();
                      }
                      setState(previousState, 16);
                      break;
                    default:
                      setState(previousState, 24);
                      break;
                  }
                  break;
              }
              if (popup != null) {
                popup = null;
                System.gc();
              }
            }
          }
          break;

        // Sound question: result 0 saves soundOn 1 and -1 saves 0, both in record 9, then state 16
        // reloads and returns with the same previousState.
        case 24:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showMenu(GameLoader.soundPrompt[0], GameLoader.yesNoOptions[0], 0);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case -1:
                  gameData.soundOn[0] = 0;
                  success = GameLoader.saveRecord(gameData.soundOn[0], 9);
                  if (!success) {
                    synchronized (this) {
                      if (gameThread != null) {
                        gameThread = null;
                      }
                    }
                    MIDletGame.exitGame();
                  }
                  setState(previousState, 16);
                  break;
                case 0:
                  gameData.soundOn[0] = 1;
                  success = GameLoader.saveRecord(gameData.soundOn[0], 9);
                  if (!success) {
                    synchronized (this) {
                      if (gameThread != null) {
                        gameThread = null;
                      }
                    }
                    MIDletGame.exitGame();
                  }
                  setState(previousState, 16);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Pause menu: -1 and item 0 resume play; items 1 to 4 open sound options, help, the leave
        // confirmation 26 and the quit question, each with 25 as its return state.
        case 25:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showListMenu(GameLoader.pauseMenuItems[0], GameLoader.okCancelOptions[0], 0, 0);
            if (ListMenu.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (ListMenu.getResult()) {
                case -1:
                  setState(1);
                  break;
                case 0:
                  setState(1);
                  break;
                case 1:
                  setState(25, 23);
                  break;
                case 2:
                  setState(25, 20);
                  break;
                case 3:
                  setState(25, 26);
                  break;
                case 4:
                  setState(25, 22);
                  break;
              }
              if (popup != null) {
                popup = null;
                System.gc();
              }
            }
          }
          break;

        // Leave confirmation: result 0 abandons the game for the main menu, and -1 goes back to
        // the pause menu.
        case 26:
          if (stateChanged) {
            stateChanged = false;
          } else {
            showMenu(GameLoader.confirmPrompt[0], GameLoader.yesNoOptions[0], 0);
            if (Dialog.isDone()) {
              graphics.setClip(0, 0, 176, 208);
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 208);
              switch (Dialog.getResult()) {
                case -1:
                  setState(previousState);
                  break;
                case 0:
                  setState(17);
                  break;
              }
              if (menu != null) {
                menu = null;
                System.gc();
              }
            }
          }
          break;

        // Player attack once the requested crystal was matched: the entry frame rolls the attack
        // and the enemy's defence, and after 18 frames it applies damage and the cascade score.
        case 27:
          if (stateChanged) {
            stateChanged = false;
            frameCounter = 0;
            rangeMin = GameLoader.playerAttackRange[0];
            rangeMax = GameLoader.playerAttackRange[1];
            // The attack falls in [min, max) and the defence is a per-level percentage of it.
            // Example: a range of 20 to 40 with a rate of 25 gives an attack of 20 to 39; an
            // attack of 32 makes defence 8 and damage 24.
            playerAttack = rangeMin + Math.abs(random.nextInt()) % (rangeMax - rangeMin);
            enemyDefense = playerAttack * GameLoader.enemyDefenseRates[gameData.levelIndex[0]] / 100;
          } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            frameCounter++;
            if (frameCounter > 18) {
              // The cascade score is tiles cleared times passes; for example, 7 tiles over 2
              // passes add 14.
              matchScore *= comboMultiplier;
              gameScore += matchScore;
              gameData.levelScore[0] += matchScore;
              gameData.enemyHealth[0] -= playerAttack - enemyDefense;
              if (gameData.levelScores[gameData.levelIndex[0]][0] < gameData.levelScore[0]) {
                gameData.levelScores[gameData.levelIndex[0]][0] = gameData.levelScore[0];
                GameLoader.saveRecord(
                    gameData.levelScores[gameData.levelIndex[0]][0], 2 + gameData.levelIndex[0]);
                gameData.totalScore[0] = 0;
                loopIndex = 5;
                while (loopIndex > 0) {
                  gameData.totalScore[0] += gameData.levelScores[loopIndex - 1][0];
                  loopIndex--;
                }
                GameLoader.saveRecord(gameData.totalScore[0], 1);
              }
              // A beaten enemy advances the level and restores both health values and the timer
              // for the level-up state 29, while beating level 4 ends at 12 instead. A surviving
              // enemy gives a full timer and a new request and moves to 12.
              if (gameData.enemyHealth[0] <= 0) {
                gameData.levelScore[0] = 0;
                gameData.levelIndex[0]++;
                if (gameData.levelIndex[0] > 4) {
                  gameData.levelIndex[0] = 4;
                  gameData.requestedCrystal[0] = 0;
                  gameData.turnTime[0] = 0L;
                  setState(12);
                } else {
                  gameData.enemyHealth[0] = 100;
                  gameData.playerHealth[0] = 100;
                  gameData.turnTime[0] = GameLoader.turnTimeFull;
                  gameData.requestedCrystal[0] = Math.abs(random.nextInt()) % 9 + 1 + 1;
                  setState(29);
                }
              } else {
                gameData.turnTime[0] = GameLoader.turnTimeFull;
                gameData.requestedCrystal[0] = Math.abs(random.nextInt()) % 9 + 1 + 1;
                setState(12);
              }
              if (gameData.highestLevel[0] < gameData.levelIndex[0]) {
                gameData.highestLevel[0] = gameData.levelIndex[0];
                GameLoader.saveRecord(gameData.levelIndex[0], 10);
              }
              matchScore = 0;
              comboMultiplier = 0;
            }
            graphics.drawImage(gameData.sceneImages[0], 4, 18, 20);
            drawStatusBars();
            // The enemy portrait switches to its hit frame on every third frame, which makes it
            // flash.
            if (frameCounter % 3 == 0) {
              drawPlayerPanel(false, true, "Attacking");
            } else {
              drawPlayerPanel(false, false, "Attacking");
            }
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            graphics.setFont(boldFont);
            int drawX = 152;
            int drawY = 184 - boldFont.getHeight() / 2;
            graphics.drawString("-" + (playerAttack - enemyDefense), drawX, drawY, 17);
          }
          break;

        // Enemy attack when the timer runs out: the attack is rolled from the level's
        // enemyAttackRanges and 40 percent of it is blocked. Example: an attack of 20 gives
        // defence 8 and 12 damage.
        case 28:
          if (stateChanged) {
            stateChanged = false;
            frameCounter = 0;
            rangeMin = GameLoader.enemyAttackRanges[0][gameData.levelIndex[0]];
            rangeMax = GameLoader.enemyAttackRanges[1][gameData.levelIndex[0]];
            enemyAttack = rangeMin + Math.abs(random.nextInt()) % (rangeMax - rangeMin);
            playerDefense = enemyAttack * 40 / 100;
          } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            frameCounter++;
            if (frameCounter > 18) {
              // Health at 0 or below leads to the lost-life state 11; otherwise a new request and
              // a full timer, then state 12.
              gameData.playerHealth[0] -= enemyAttack - playerDefense;
              if (gameData.playerHealth[0] <= 0) {
                gameData.requestedCrystal[0] = 0;
                gameData.turnTime[0] = 0L;
                setState(11);
              } else {
                gameData.requestedCrystal[0] = Math.abs(random.nextInt()) % 9 + 1 + 1;
                gameData.turnTime[0] = GameLoader.turnTimeFull;
                setState(12);
              }
            }
            graphics.drawImage(gameData.sceneImages[gameData.levelIndex[0] + 1], 4, 18, 20);
            drawStatusBars();
            if (frameCounter % 3 == 0) {
              drawPlayerPanel(true, false, "...");
            } else {
              drawPlayerPanel(false, false, "...");
            }
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            graphics.setFont(boldFont);
            int drawX = 24;
            int drawY = 184 - boldFont.getHeight() / 2;
            graphics.drawString("-" + (enemyAttack - playerDefense), drawX, drawY, 17);
          }
          break;

        // Level-up pause of 31 frames that shows the new enemy's scene and flashes Level Up every
        // third frame before play restarts in state 1.
        case 29:
          if (stateChanged) {
            stateChanged = false;
            frameCounter = 0;
          } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            frameCounter++;
            if (frameCounter > 30) {
              setState(1);
            }
            graphics.drawImage(gameData.sceneImages[gameData.levelIndex[0] + 1], 4, 18, 20);
            drawStatusBars();
            if (frameCounter % 3 == 0) {
              drawPlayerPanel(false, false, "Level Up");
            } else {
              drawPlayerPanel(false, false, "...");
            }
          }
          break;

        // Clear animation: for frameCounter 1 to clearAnimation.length - 1, every matched cell
        // holds that animation value; after the last one the cells become 0 and the drop state 31
        // starts. Example: with 4 entries, frames 1 to 3 show entries 1 to 3 and frame 4 empties
        // the cells.
        case 30:
          {
            if (stateChanged) {
              stateChanged = false;
              frameCounter = 0;
              break;
            }
            animateCrystals();
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            frameCounter++;
            if (frameCounter > GameLoader.clearAnimation.length - 1) {
              int[] entries = gameData.board.cells;
              // matchIndexes still holds the board indexes that the last state 32 search found.
              loopIndex = matchCount;
              while (loopIndex > 0) {
                entries[matchIndexes[loopIndex - 1]] = 0;
                loopIndex--;
              }
              setState(31);
            } else {
              int[] entries = gameData.board.cells;
              loopIndex = matchCount;
              while (loopIndex > 0) {
                entries[matchIndexes[loopIndex - 1]] = GameLoader.clearAnimation[frameCounter];
                loopIndex--;
              }
            }
            // cellGrid is rebuilt and laid out again on every cascade frame before it is drawn.
            buildBoard();
            layoutBoard();
            drawGrid();
            drawStatusBars();
            drawPlayerPanel(false, false, null);
            break;
          }

        // Drop: each frame, dropTiles moves tiles one row into the gaps below them. Once nothing
        // moves, a sound plays when music mode 1 and sound are both on, the refill rows 1 to 9 are
        // topped up, and state 32 checks for new matches.
        case 31:
          {
            if (stateChanged) {
              stateChanged = false;
              break;
            }
            animateCrystals();
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            success = dropTiles(matchFlags);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            if (!matchFlags[0]) {
              if (gameData.musicMode[0] == 1 && gameData.soundOn[0] == 1) {
                success = soundPlayer.play(0);
                if (!success) {
                  synchronized (this) {
                    if (gameThread != null) {
                      gameThread = null;
                    }
                  }
                  MIDletGame.exitGame();
                }
              }
              // Only rows 1 to 9 are refilled; fillRandom leaves matches below row 9 for state 32
              // to score as the next cascade pass.
              success = fillRandom(1, 1, 9, 9);
              if (!success) {
                synchronized (this) {
                  if (gameThread != null) {
                    gameThread = null;
                  }
                }
                MIDletGame.exitGame();
              }
              setState(32);
            }
            buildBoard();
            layoutBoard();
            drawGrid();
            drawStatusBars();
            drawPlayerPanel(false, false, null);
            break;
          }

        // Match check: the entry frame copies the board into boardSnapshot and clears rows 1 to 9,
        // columns 1 to 9, so refill tiles cannot form matches; the next frame searches the
        // snapshot and adds to the cascade score.
        case 32:
          {
            if (stateChanged) {
              stateChanged = false;
              if (boardSnapshot == null) {
                boardSnapshot = new int[253];
              }
              loopIndex = gameData.board.cells.length;
              while (loopIndex > 0) {
                boardSnapshot[loopIndex - 1] = gameData.board.cells[loopIndex - 1];
                loopIndex--;
              }
              for (int row = 9; row >= 1; row--) {
                for (int col = 9; col >= 1; col--) {
                  boardSnapshot[row * 11 + col] = 0;
                }
              }
              break;
            }
            animateCrystals();
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            success = findMatches(matchFlags, true, boardSnapshot);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
            // No match: a fulfilled request (0) leads to the player attack 27, and an ongoing
            // cascade is scored and ends at 12. A swap that matched nothing costs missPenalty from
            // the timer and lets the enemy attack when the timer runs out.
            if (!matchFlags[0]) {
              if (gameData.requestedCrystal[0] == 0) {
                setState(27);
              } else if (comboMultiplier > 0) {
                matchScore *= comboMultiplier;
                gameScore += matchScore;
                gameData.levelScore[0] += matchScore;
                if (gameData.levelScores[gameData.levelIndex[0]][0] < gameData.levelScore[0]) {
                  gameData.levelScores[gameData.levelIndex[0]][0] = gameData.levelScore[0];
                  GameLoader.saveRecord(
                      gameData.levelScores[gameData.levelIndex[0]][0], 2 + gameData.levelIndex[0]);
                  gameData.totalScore[0] = 0;
                  loopIndex = 5;
                  while (loopIndex > 0) {
                    gameData.totalScore[0] += gameData.levelScores[loopIndex - 1][0];
                    loopIndex--;
                  }
                  GameLoader.saveRecord(gameData.totalScore[0], 1);
                }
                matchScore = 0;
                comboMultiplier = 0;
                setState(12);
              } else {
                gameData.turnTime[0] -= GameLoader.missPenalty;
                if (gameData.turnTime[0] <= 0L) {
                  gameData.turnTime[0] = 0L;
                  setState(28);
                } else {
                  setState(12);
                }
              }
            } else {
              // If any matched cell holds the requested crystal type, the request is fulfilled: it
              // becomes 0 and the timer is emptied.
              if (gameData.requestedCrystal[0] != 0) {
                int[] entries = gameData.board.cells;
                found = false;
                loopIndex = matchCount;
                while (!found && loopIndex > 0) {
                  if (entries[matchIndexes[loopIndex - 1]] == gameData.requestedCrystal[0]) {
                    found = true;
                    gameData.requestedCrystal[0] = 0;
                    gameData.turnTime[0] = 0L;
                  }
                  loopIndex--;
                }
              }
              if (gameData.musicMode[0] == 1 && gameData.soundOn[0] == 1) {
                success = soundPlayer.play(1);
                if (!success) {
                  synchronized (this) {
                    if (gameThread != null) {
                      gameThread = null;
                    }
                  }
                  MIDletGame.exitGame();
                }
              }
              // The matched cells still hold their values here; state 30 animates them away.
              setState(30);
            }
            buildBoard();
            layoutBoard();
            drawGrid();
            drawStatusBars();
            drawPlayerPanel(false, false, null);
            break;
          }
      }
    }
  }

  /**
   * Called from TimerThread every 50 ms. It passes the held key to whatever takes input in the
   * current state: the register input field in 7, the Dialog in dialog states, and the ListMenu in
   * list states. It takes the canvas lock, so it never runs in the middle of a frame.
   */
  private void handleInput() {
    synchronized (this) {
      switch (state) {
        case 7:
          if (registerInputDialog != null) {
            registerInputDialog.handleKey(keyHeld, keyCode, gameAction);
          }
          break;

        case 13:
        case 19:
        case 20:
        case 21:
        case 22:
        case 24:
        case 26:
          if (menu != null) {
            menu.handleKey(keyHeld, keyCode, gameAction);
          }
          break;

        case 17:
        case 18:
        case 23:
        case 25:
          if (popup != null) {
            popup.handleKey(keyHeld, keyCode, gameAction);
          }
          break;
      }
    }
  }

  /**
   * Draws three bars: player health right-aligned in the left 80 px, enemy health left-aligned in
   * the right 80 px, both red at 25 or below and green otherwise, and a 140 px turn timer in
   * yellow, or red in its last quarter. Example: player health 50 fills 40 px, from x 42 to 82.
   */
  private void drawStatusBars() {
    synchronized (this) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(2, 2, 80, 12);
      if (gameData.playerHealth[0] <= 25) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(65280);
      }
      int filledWidth = gameData.playerHealth[0] * 80 / 100;
      graphics.fillRect(2 + (80 - filledWidth), 2, filledWidth, 12);
      graphics.setColor(0);
      graphics.fillRect(94, 2, 80, 12);
      if (gameData.enemyHealth[0] <= 25) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(65280);
      }
      filledWidth = gameData.enemyHealth[0] * 80 / 100;
      graphics.fillRect(94, 2, filledWidth, 12);
      graphics.setColor(0);
      graphics.fillRect(18, 146, 140, 12);
      // The long timer values are converted with NumberTable.toInt before they are compared and
      // scaled against turnTimeFull.
      int secondsLeft = NumberTable.toInt(gameData.turnTime[0]);
      if (secondsLeft <= NumberTable.toInt(GameLoader.turnTimeFull) / 4) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(16776960);
      }
      filledWidth = secondsLeft * 140 / NumberTable.toInt(GameLoader.turnTimeFull);
      graphics.fillRect(18, 146, filledWidth, 12);
    }
  }

  private boolean drawGrid() {
    synchronized (this) {
      graphics.setClip(0, 0, 176, 208);
      // draw back to front, one layer at a time
      for (int i = 13; i > 0; i--) {
        for (int j = cellGrid.length; j > 0; j--) {
          int col = j - 1;
          found = false;
          int height = columnHeights[col];
          // A diagonal lists its cells in row order, so their layers ascend; the walk stops at the
          // first cell of the current layer or of a later one.
          while (!found && height > 0) {
            int index = columnHeights[col] - height;
            if (cellGrid[col][index].layer > 13 - i) {
              found = true;
            } else if (cellGrid[col][index].layer == 13 - i) {
              found = true;
              int drawX = cellGrid[col][index].x;
              int drawY = cellGrid[col][index].y;
              // Only cells whose tile overlaps the board window are drawn, and types 0 and 1 are
              // never drawn; each tile is drawn 24 px above the y that layoutBoard set.
              if (drawX + 48 > 4
                  && drawX < 172
                  && drawY > 18
                  && drawY - 24 < 142
                  && cellGrid[col][index].type > 1) {
                // Tile type t uses sheet frame t - 1.
                success =
                    TileSheet.drawFrame(
                        gameData.blockTiles,
                        cellGrid[col][index].type - 1,
                        drawX,
                        drawY - 24,
                        false,
                        graphics);
                if (!success) {
                  return false;
                }
                // The cursor cell gets effect frame 0 on top, and the selected swap source gets
                // frame 1.
                if (cellGrid[col][index].row == cursorRow
                    && cellGrid[col][index].col == cursorCol) {
                  success = TileSheet.drawFrame(gameData.effectTiles, 0, drawX, drawY - 24, false, graphics);
                  if (!success) {
                    return false;
                  }
                }
                if (swapFlag
                    && cellGrid[col][index].row == swapRow
                    && cellGrid[col][index].col == swapSourcePos) {
                  success = TileSheet.drawFrame(gameData.effectTiles, 1, drawX, drawY - 24, false, graphics);
                  if (!success) {
                    return false;
                  }
                }
              }
            }
            height--;
          }
        }
      }
      return true;
    }
  }

  /**
   * Draws the overlay image, the player portrait at the bottom left and the level's enemy portrait
   * at the bottom right (frame level + 1, or level + 7 when hit), the score, the Player and level
   * labels along the top, and an optional label. The label Request also draws the requested
   * crystal tile after its text unless the request is 0; other labels are centred.
   */
  private void drawPlayerPanel(boolean playerHit, boolean enemyHit, String label) {
    synchronized (this) {
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(gameData.effectImage, 0, 0, 20);
      int tileFrame;
      if (!playerHit) {
        tileFrame = 0;
      } else {
        tileFrame = 6;
      }
      int drawX = 0;
      int drawY = 160;
      success = TileSheet.drawFrame(gameData.smallTiles, tileFrame, drawX, drawY, false, graphics);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      if (!enemyHit) {
        tileFrame = gameData.levelIndex[0] + 1;
      } else {
        tileFrame = gameData.levelIndex[0] + 1 + 6;
      }
      drawX = 128;
      drawY = 160;
      success = TileSheet.drawFrame(gameData.smallTiles, tileFrame, drawX, drawY, false, graphics);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(16777215);
      graphics.setFont(boldFont);
      int drawX2 = 158;
      int drawY2 = 152 - boldFont.getHeight() / 2;
      graphics.drawString("" + gameScore, drawX2, drawY2, 24);
      int drawX3 = 4;
      int drawY3 = 18;
      graphics.drawString("Player ", drawX3, drawY3, 20);
      int drawX4 = 4 + (168 - boldFont.stringWidth(GameLoader.demoLabels[gameData.levelIndex[0]]));
      int drawY4 = 18;
      graphics.drawString(GameLoader.demoLabels[gameData.levelIndex[0]], drawX4, drawY4, 20);
      graphics.setColor(16777215);
      graphics.setFont(smallFont);
      if (label != null) {
        if (label.compareTo("Request") == 0) {
          // Centres the text plus a 16 px tile inside the 76 px space that starts at x 50.
          int drawX5 = 50 + (76 - (smallFont.stringWidth(label + " : ") + 16)) / 2;
          int drawY5 = 184 - smallFont.getHeight() / 2;
          graphics.drawString(label + " : ", drawX5, drawY5, 20);
          if (gameData.requestedCrystal[0] != 0) {
            drawX5 += smallFont.stringWidth(label + " : ");
            drawY5 = 176;
            success =
                TileSheet.drawFrame(
                    gameData.blockTiles, gameData.requestedCrystal[0] - 1, drawX5, drawY5, false, graphics);
            if (!success) {
              synchronized (this) {
                if (gameThread != null) {
                  gameThread = null;
                }
              }
              MIDletGame.exitGame();
            }
          }
        } else {
          int drawX5 = 88;
          int drawY5 = 184 - smallFont.getHeight() / 2;
          graphics.drawString(label, drawX5, drawY5, 17);
        }
      }
    }
  }

  /**
   * Moves each tile that sits above an empty cell down one row, column by column, and sets
   * dropped[0] when anything moved; it runs once per frame, so tiles fall a row at a time. Cells
   * holding 1 count neither as gaps nor as tiles in the scan. Returns false only for a null
   * dropped array.
   */
  private boolean dropTiles(boolean[] dropped) {
    synchronized (this) {
      if (dropped == null) {
        return false;
      }
      dropped[0] = false;
      if (gapRows == null) {
        gapRows = new int[23];
      }
      int[] board = gameData.board.cells;
      for (int col = 11; col > 0; col--) {
        int gapCount = 0;
        int gapStart = -1;
        // Scanning up from the bottom row, gapStart is the lowest empty row of the current gap;
        // when a tile is met above it, the gap is recorded as its 1-based bottom row. Example: an
        // empty row 20 under a tile in row 19 records 21.
        for (int row = 23; row > 0; row--) {
          int index = (row - 1) * 11 + (col - 1);
          if (board[index] != 1) {
            if (board[index] == 0) {
              if (gapStart == -1) {
                gapStart = row - 1;
              }
            } else if (gapStart != -1) {
              gapRows[gapCount] = gapStart + 1;
              gapCount++;
              gapStart = -1;
            }
          }
        }
        if (gapCount != 0) {
          for (int j = gapCount; j > 0; j--) {
            int row = gapRows[gapCount - j];
            // Shifts each cell above the gap down one row: 0-based row r takes row r - 1, up to
            // row 1, and a 1 above is not copied and leaves 0 instead. The top row keeps its
            // value.
            while (row > 1) {
              int index = (row - 1) * 11 + (col - 1);
              int aboveIndex = (row - 1 - 1) * 11 + (col - 1);
              if (board[aboveIndex] != 1) {
                board[index] = board[aboveIndex];
              } else {
                board[index] = 0;
              }
              row--;
            }
          }
          dropped[0] = true;
        }
      }
      return true;
    }
  }

  /**
   * Sends url through the shared netClient, which state 6 creates, with spaces turned into
   * underscores, then loops on netClient.finished and netClient.failed until one is set. The reply
   * is read as one char per byte; IsValid=0 sets result[0] false and is checked first, and
   * IsValid=1 sets it true. Returns false for null arguments, a failed request, no data, or a
   * reply with neither marker.
   */
  private static boolean checkValid(boolean[] result, String url) {
    if (result == null) {
      return false;
    }
    if (url == null) {
      return false;
    }
    url = url.replace(' ', '_');
    netClient.request(url);
    do {
      if (netClient.finished) {
        netBytes = netClient.data;
        if (netBytes == null) {
          return false;
        }
        messageText = "";
        loopIndex = netBytes.length;
        while (loopIndex > 0) {
          messageText += (char) netBytes[netBytes.length - loopIndex];
          loopIndex--;
        }
        if (messageText.indexOf("IsValid=0") != -1) {
          result[0] = false;
        } else if (messageText.indexOf("IsValid=1") != -1) {
          result[0] = true;
        } else {
          return false;
        }
        return true;
      }
    } while (!netClient.failed);
    return false;
  }

  /**
   * Same life cycle as showMenu but for a ListMenu: on the first call it is created with idx as
   * its type, item y is preselected and the held key is cleared; every call then draws it over
   * black.
   */
  private void showListMenu(String[] data, String[] x, int idx, int y) {
    if (data == null || x == null) {
      return;
    }
    if (popup == null) {
      popup = ListMenu.create(data, x, idx, 176, 208);
      if (popup == null) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      ListMenu.setActive(true);
      success = ListMenu.setSelected(y);
      success &= popup.prepare(0);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      synchronized (this) {
        keyHeld = false;
        keyBusy = false;
        gameAction = 0;
        keyCode = 0;
      }
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    success = popup.draw(graphics);
    if (!success) {
      synchronized (this) {
        if (gameThread != null) {
          gameThread = null;
        }
      }
      MIDletGame.exitGame();
    }
  }

  /**
   * Fills empty cells (value 0) in rows minRow to maxRow and columns minCol to maxCol with
   * crystals 2 to 10, then rerolls cells until findMatches, run on the live board without scoring,
   * leaves nothing to fix. Rerolled cells get types 2 to 6.
   */
  private boolean fillRandom(int minRow, int minCol, int maxRow, int maxCol) {
    synchronized (this) {
      int[] cells = gameData.board.cells;
      for (int i = maxRow; i >= minRow; i--) {
        for (int j = maxCol; j >= minCol; j--) {
          int cellIndex = i * 11 + j;
          if (cells[cellIndex] == 0) {
            cells[cellIndex] = Math.abs(random.nextInt()) % 9 + 1 + 1;
          }
        }
      }

      // reroll tiles until the board has no ready-made matches
      for (matchFlags[0] = true; matchFlags[0]; ) {
        success = findMatches(matchFlags, false, cells);
        if (!success) {
          return false;
        }
        if (matchFlags[0]) {
          int refillCount = 0;
          for (int index = matchCount; index > 0; index--) {
            // For the full level area (1, 1, 18, 9), every matched cell is rerolled. Otherwise
            // only matched cells with an index below 110, meaning rows 0 to 9, are rerolled, and
            // the loop stops once a pass finds matches only below those rows.
            if (minRow == 1 && minCol == 1 && maxRow == 18 && maxCol == 9) {
              cells[matchIndexes[index - 1]] = Math.abs(random.nextInt()) % 5 + 1 + 1;
            } else {
              if (matchIndexes[index - 1] < 110) {
                cells[matchIndexes[index - 1]] = Math.abs(random.nextInt()) % 5 + 1 + 1;
                refillCount++;
              }
              // index 1 is the last matched cell, so the stop is decided only after all matched
              // cells were visited.
              if (index == 1 && refillCount == 0) {
                matchFlags[0] = false;
              }
            }
          }
        }
      }

      return true;
    }
  }

  // Collects runs of three or more equal tiles, first along rows, then along columns.
  private boolean findMatches(boolean[] matchesFound, boolean addScore, int[] entries) {
    // The row pass covers rows 0 to 22 over columns 1 to 10, and the column pass covers columns 0
    // to 10 over rows 1 to 22. A run is closed by a 0, a different value, or a 1, and a 1 also
    // ends that line's scan. Closed runs of three or more go to matchIndexes as board indexes and
    // are marked in scratch, so the column pass adds no cell twice.
    synchronized (this) {
      if (matchesFound == null) {
        return false;
      }
      matchesFound[0] = false;
      matchCount = 0;
      int runColor0;
      int runStart0;
      int runEnd0;
      int runLength0;
      int index0;
      int index1;
      int[] entries0;
      if (scratch == null) {
        scratch = new boolean[253];
      }
      loopIndex = scratch.length;
      while (loopIndex > 0) {
        scratch[loopIndex - 1] = false;
        loopIndex--;
      }
      entries0 = entries;
      int rowIdx = 23;
      while (rowIdx > 0) {
        runLength0 = 0;
        runColor0 = -1;
        runStart0 = -1;
        runEnd0 = -1;
        int colIdx = 11;
        while (colIdx > 0) {
          if (11 - colIdx != 0) {
            index0 = (23 - rowIdx) * 11 + (11 - colIdx);
            if (entries0[index0] == 1) {
              if (runLength0 >= 3) {
                loopIndex = runStart0;
                while (loopIndex <= runEnd0) {
                  index1 = (23 - rowIdx) * 11 + loopIndex;
                  scratch[index1] = true;
                  matchIndexes[matchCount] = index1;
                  matchCount++;
                  loopIndex++;
                }
              }
              colIdx = 0;
              continue;
            }
            // With no run open, a non-empty cell starts one and an empty cell is passed over.
            if (runColor0 == -1) {
              if (entries0[index0] != 0) {
                runColor0 = entries0[index0];
                runStart0 = 11 - colIdx;
                runLength0++;
              }
              colIdx--;
              continue;
            }
            if (entries0[index0] == 0) {
              if (runLength0 >= 3) {
                loopIndex = runStart0;
                while (loopIndex <= runEnd0) {
                  index1 = (23 - rowIdx) * 11 + loopIndex;
                  scratch[index1] = true;
                  matchIndexes[matchCount] = index1;
                  matchCount++;
                  loopIndex++;
                }
              }
              runLength0 = 0;
              runColor0 = -1;
              runStart0 = -1;
              runEnd0 = -1;
            } else {
              // Example: in 3 3 3 5, the 5 records the three 3s before a new run starts at the 5.
              if (runColor0 != entries0[index0]) {
                if (runLength0 >= 3) {
                  loopIndex = runStart0;
                  while (loopIndex <= runEnd0) {
                    index1 = (23 - rowIdx) * 11 + loopIndex;
                    scratch[index1] = true;
                    matchIndexes[matchCount] = index1;
                    matchCount++;
                    loopIndex++;
                  }
                }
                runLength0 = 0;
                runColor0 = -1;
                runStart0 = -1;
                runEnd0 = -1;
                // look at the same cell again as the start of a new run
                continue;
              }
              // runEnd is set only when a run grows, so a run of three starting at column 4 ends
              // at column 6.
              runEnd0 = 11 - colIdx;
              runLength0++;
            }
          }
          colIdx--;
        }
        rowIdx--;
      }
      int colIdx = 11;
      while (colIdx > 0) {
        runLength0 = 0;
        runColor0 = -1;
        runStart0 = -1;
        runEnd0 = -1;
        rowIdx = 23;
        while (rowIdx > 0) {
          index0 = (23 - rowIdx) * 11 + (11 - colIdx);
          if (23 - rowIdx != 0) {
            if (entries0[index0] == 1) {
              if (runLength0 >= 3) {
                loopIndex = runStart0;
                while (loopIndex <= runEnd0) {
                  index1 = loopIndex * 11 + (11 - colIdx);
                  if (!scratch[index1]) {
                    scratch[index1] = true;
                    matchIndexes[matchCount] = index1;
                    matchCount++;
                  }
                  loopIndex++;
                }
              }
              rowIdx = 0;
              continue;
            }
            if (runColor0 == -1) {
              if (entries0[index0] != 0) {
                runColor0 = entries0[index0];
                runStart0 = 23 - rowIdx;
                runLength0++;
              }
              rowIdx--;
              continue;
            }
            if (entries0[index0] == 0) {
              if (runLength0 >= 3) {
                loopIndex = runStart0;
                while (loopIndex <= runEnd0) {
                  index1 = loopIndex * 11 + (11 - colIdx);
                  if (!scratch[index1]) {
                    scratch[index1] = true;
                    matchIndexes[matchCount] = index1;
                    matchCount++;
                  }
                  loopIndex++;
                }
              }
              runLength0 = 0;
              runColor0 = -1;
              runStart0 = -1;
              runEnd0 = -1;
            } else {
              if (runColor0 != entries0[index0]) {
                if (runLength0 >= 3) {
                  loopIndex = runStart0;
                  while (loopIndex <= runEnd0) {
                    index1 = loopIndex * 11 + (11 - colIdx);
                    if (!scratch[index1]) {
                      scratch[index1] = true;
                      matchIndexes[matchCount] = index1;
                      matchCount++;
                    }
                    loopIndex++;
                  }
                }
                runLength0 = 0;
                runColor0 = -1;
                runStart0 = -1;
                runEnd0 = -1;
                continue;
              }
              runEnd0 = 23 - rowIdx;
              runLength0++;
            }
          }
          rowIdx--;
        }
        colIdx--;
      }
      // Only a scoring search counts: a pass finding 3 cells followed by one finding 4 leaves
      // comboMultiplier 2 and matchScore 7.
      if (matchCount != 0) {
        matchesFound[0] = true;
        if (addScore) {
          comboMultiplier++;
          matchScore += matchCount;
        }
      }
      return true;
    }
  }

  /**
   * On the first call, creates a read-only message field drawn at the top and an editable input
   * field drawn 64 px below it, both white on black, and clears the held key; every call redraws
   * both fields. Failure to create, prepare or draw either field ends the program.
   */
  private void showRegisterForm(String[] text) {
    if (text == null) {
      return;
    }
    if (registerCodeDialog == null) {
      registerCodeDialog = TextField.create("Register Code.", 256, text, 128, 64);
      if (registerCodeDialog == null) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      registerCodeDialog.backgroundColor = 0;
      registerCodeDialog.textColor = 16777215;
      registerCodeDialog.selectedBackgroundColor = 0;
      registerCodeDialog.selectedTextColor = 16777215;
      registerCodeDialog.borderColor = 16777215;
      success = registerCodeDialog.prepare(0);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      registerCodeDialog.editable = false;
      registerCodeDialog.setActive(true);
      synchronized (this) {
        keyHeld = false;
        keyBusy = false;
        gameAction = 0;
        keyCode = 0;
      }
    }
    if (registerInputDialog == null) {
      registerInputDialog = TextField.create("", 30, text, 128, 64);
      if (registerInputDialog == null) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      registerInputDialog.backgroundColor = 0;
      registerInputDialog.textColor = 16777215;
      registerInputDialog.selectedBackgroundColor = 0;
      registerInputDialog.selectedTextColor = 16777215;
      registerInputDialog.borderColor = 16777215;
      success = registerInputDialog.prepare(0);
      if (!success) {
        synchronized (this) {
          if (gameThread != null) {
            gameThread = null;
          }
        }
        MIDletGame.exitGame();
      }
      registerInputDialog.editable = true;
      registerInputDialog.setActive(true);
      synchronized (this) {
        keyHeld = false;
        keyBusy = false;
        gameAction = 0;
        keyCode = 0;
      }
    }
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);
    success = registerCodeDialog.draw(0, 0, graphics);
    success &= registerInputDialog.draw(0, 64, graphics);
    if (!success) {
      synchronized (this) {
        if (gameThread != null) {
          gameThread = null;
        }
      }
      MIDletGame.exitGame();
    }
  }

  // Finds the cell under the cursor and positions every cell on screen around it.
  private static boolean layoutBoard() {
    // Returns false and leaves all positions unchanged when no cell is at the cursor.
    found = false;
    loopIndex = cellGrid.length;
    while (!found && loopIndex > 0) {
      int remaining = columnHeights[loopIndex - 1];
      while (!found && remaining > 0) {
        Cell cell = cellGrid[loopIndex - 1][remaining - 1];
        if (cell.col == cursorCol && cell.row == cursorRow) {
          found = true;
          cursorCellRow = remaining - 1;
          cursorCellCol = loopIndex - 1;
        }
        remaining--;
      }
      loopIndex--;
    }
    if (!found) {
      return false;
    }
    // The start point puts the cursor cell at x 64, y 68 for any diagonal k and slot r. x grows 24
    // per diagonal, and y rises 12 per diagonal up to diagonal 10 and falls 12 after it, which the
    // k-dependent term cancels. Example: k 3, r 2 starts y at 68 - 48 - 84 + 120 = 56, diagonal 3
    // is at 56 - 36 = 20, and slot 2 is at 20 + 48 = 68.
    int offsetY = 120;
    int drawX = 64 - cursorCellCol * 24;
    int drawY = 68 - cursorCellRow * 24;
    if (cursorCellCol + 1 < 11) {
      drawY -= (11 - (cursorCellCol + 1)) * 12;
      drawY += offsetY;
    } else if (cursorCellCol + 1 > 11) {
      drawY -= (cursorCellCol + 1 - 11) * 12;
      drawY += offsetY;
    } else {
      drawY += offsetY;
    }

    for (loopIndex = 23; loopIndex > 0; loopIndex--) {
      int colNum = 23 - loopIndex;
      if (colNum == 0) {
        for (int remaining = columnHeights[colNum]; remaining > 0; remaining--) {
          int rowOffset = columnHeights[colNum] - remaining;
          cellGrid[colNum][rowOffset].x = drawX;
          cellGrid[colNum][rowOffset].y = drawY + rowOffset * 24;
        }
      } else {
        drawX += 24;
        if (colNum + 1 <= 11) {
          drawY -= 12;
        } else if (colNum + 1 > 11) {
          drawY += 12;
        }
        // Slots within a diagonal sit 24 px apart vertically.
        for (int remaining = columnHeights[colNum]; remaining > 0; remaining--) {
          int rowOffset = columnHeights[colNum] - remaining;
          cellGrid[colNum][rowOffset].x = drawX;
          cellGrid[colNum][rowOffset].y = drawY + rowOffset * 24;
        }
      }
    }
    return true;
  }

  /**
   * Decodes the visible row and column range from gameData.screen, reads each cell in it with
   * BoardSource.readCell and files it under its diagonal in row order. Example: with firstRow 10
   * and firstCol 1, row 11, column 3 goes to diagonal 3 with layer 1. Returns false when a decode
   * or a read fails.
   */
  private boolean buildBoard() {
    success = BoardSource.decode(lastCol, gameData.screen.bounds.maxCol, gameData.screen.colBase);
    success &= BoardSource.decode(lastRow, gameData.screen.bounds.maxRow, gameData.screen.rowBase);
    success &= BoardSource.decode(firstCol, gameData.screen.bounds.minCol, gameData.screen.colBase);
    success &= BoardSource.decode(firstRow, gameData.screen.bounds.minRow, gameData.screen.rowBase);
    if (!success) {
      return false;
    }
    // Counts restart at zero, so new Cell objects overwrite the old ones slot by slot.
    for (loopIndex = columnHeights.length; loopIndex > 0; loopIndex--) {
      columnHeights[loopIndex - 1] = 0;
    }

    cellCount = 0;
    for (int rowIdx = firstRow[0]; rowIdx <= lastRow[0]; rowIdx++) {
      for (int colIdx = firstCol[0]; colIdx <= lastCol[0]; colIdx++) {
        int colNum = rowIdx - firstRow[0] + (colIdx - firstCol[0] + 1);
        success = BoardSource.readCell(gameData.screen, rowIdx, colIdx);
        if (!success) {
          return false;
        }
        int cellType = gameData.screen.cellValue;
        Cell cell = new Cell();
        cell.type = cellType;
        cell.col = colIdx;
        cell.layer = rowIdx - firstRow[0];
        cell.row = rowIdx;
        cell.x = 0;
        cell.y = 0;
        cellGrid[colNum - 1][columnHeights[colNum - 1]] = cell;
        columnHeights[colNum - 1]++;
        cellCount++;
      }
    }
    return true;
  }

  /**
   * Static accessors that give TimerThread its stop check and a way to reach the canvas's private
   * input routine.
   */
  public static TimerThread getTimerThread() {
    return timerThread;
  }

  public static GameCanvas getOwner(GameCanvas gamecanvas) {
    return gamecanvas.owner;
  }

  public static void processInput(GameCanvas gamecanvas) {
    gamecanvas.handleInput();
  }

}
