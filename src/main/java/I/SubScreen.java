/*
 * Runs the in-game screens of a case investigation as a state machine over byte-coded states, and
 * draws each screen into a 176-by-176 area. confirm() and back() pick nextState and call reset(),
 * which drops to state 0. The next update() copies nextState into state, and the call after that
 * builds the new screen once and sets ready. paint() redraws only the regions whose bits are set
 * in dirty, and keyPressed() turns key actions into selection moves, text scrolling or a pending
 * default command. The saved* fields and returnState outlive reset(), so a screen can be rebuilt
 * on the row it was left at, for example after an event shown in state 22.
 */
package I;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SubScreen
{
    /**
     * Starts the screen flow at state 4 when game.investigation.hasSavedCase is set, otherwise at
     * state 1 with game.investigation.placeIndex reset to 0.
     */
    public final void start()
    {
        // reset() leaves nextState, returnState and the saved fields alone, so they are set
        // afterwards here.
        reset();
        if(!game.investigation.hasSavedCase)
        {
            nextState = 1;
            game.investigation.placeIndex = 0;
        } else
        {
            nextState = 4;
        }
        // -1 means no row is saved; every builder below that restores a row tests for it before
        // using it.
        savedSelection = -1;
        returnState = 0;
        savedText = null;
    }

    /**
     * Each call moves the flow on by one step. A screen needs two calls after reset(): state 0
     * copies nextState, then that state's branch builds its content because ready is false. Later
     * calls in the same state only poll for events, for the accusation flag or for the progress
     * animation.
     */
    protected final void update()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            // While state is 0, ready is false, so paint() falls back to game.drawScreen.
            state = nextState;
            break;

        case 1:
            // ready stays true until the next reset(), so the story is wrapped only once per
            // visit.
            if(ready)
                break;
            place = game.investigation.currentPlace();
            // When notVisited is anything but 1, the story is skipped: confirm() in state 1 sets
            // nextState 2 and resets.
            if(place.notVisited != 1)
            {
                confirm();
                break;
            }
            // 110 pixels is the column width drawSummary uses for the box at x 33, so the story
            // fits the summary area.
            game.lines = game.textRenderer.wrap(game.resources.story(game.investigation.placeIndex), 110, (byte)2);
            setTitle(place.name);
            buildBackground(1);
            // Bit 0x20 is the summary bit that drawSummary waits for.
            dirty |= 0x20;
            addCommands();
            ready = true;
            break;

        case 2:
            if(!ready)
            {
                // enter() supplies the place whose people fill the level 1 rows.
                place = game.investigation.enter();
                buildBackground(2);
                // savedItemCount is nonzero only after an event cut into this menu; the restored
                // value keeps the level 2 and level 3 count bytes as well.
                if(savedItemCount != 0)
                {
                    itemCount = savedItemCount;
                    savedItemCount = 0;
                } else
                {
                    // The level 1 count is the place's entries plus two extra rows; navigate
                    // treats the last two as special actions. The second byte is the level 2
                    // column count, 3 or 2 depending on game.investigation.evidenceCount().
                    itemCount = 2 + place.peopleCount();
                    // Example: 3 people with some evidence gives 5 + 0x300 = 0x305, so countAt(1)
                    // is 5 and countAt(2) is 3.
                    if(place.peopleCount() > 0)
                        if(game.investigation.evidenceCount() > 0)
                            itemCount += 0x300;
                        else
                            itemCount += 512;
                }
                if(place.peopleCount() > 0)
                {
                    // savedLevel is 0 unless an event interrupted the menu, so a fresh entry
                    // always starts at level 1.
                    if(savedLevel != 0)
                    {
                        level = savedLevel;
                        savedLevel = 0;
                    } else
                    {
                        level = 1;
                    }
                    if(savedSelection != -1)
                    {
                        // The packed selection is restored whole before select() runs, so the
                        // bytes of the upper levels survive. select(selectionAt(level)) then
                        // rebuilds the title, hint or detail for the row at the current level.
                        selection = savedSelection;
                        select(selectionAt(level));
                        // Below level 1 the title shows the chosen person's name, as select() does
                        // for a person row at level 1.
                        if(level != 1)
                            setTitle(place.person(selectionAt(1)).name);
                        if(savedText != null)
                        {
                            game.lines = savedText;
                            savedText = null;
                        }
                    } else
                    {
                        select(0);
                    }
                    // A single sprite sheet becomes icons[0]; drawPreview clips body and figure
                    // frames out of it.
                    icons = new Image[1];
                    icons[0] = game.resources.peopleSprites();
                } else
                {
                    // With nobody present, itemCount is 2, so level 1 holds only the two action
                    // rows and the summary shows strings[42].
                    setTitle(place.name);
                    dirty |= 0x20;
                    game.lines = game.textRenderer.wrap(game.resources.strings[42], 110, (byte)2);
                    level = 1;
                    select(0);
                }
                // Clears the marker on both branches, so the saved row is used by one rebuild
                // only.
                if(savedSelection != -1)
                    savedSelection = -1;
                addCommands();
                ready = true;
            } else
            if((eventId = game.investigation.nextEvent()) != 0)
            {
                // All of the menu's position is stashed before reset() clears it. State 22 shows
                // the event, then confirm() returns to returnState. That rebuild reads the saved values
                // back once and clears them.
                savedSelection = selection;
                savedLevel = level;
                savedItemCount = itemCount;
                // savedText keeps the summary text, because reset() nulls game.lines and the rebuild
                // would otherwise lose it.
                savedText = game.lines;
                reset();
                returnState = 2;
                nextState = 22;
            } else
            if(game.investigation.accusationAsked)
            {
                // The menu is dropped for state 18 when the investigation reports that an
                // accusation was asked for.
                reset();
                nextState = 18;
            }
            break;

        case 3:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[26]);
                // Place index 1 adds a fifth row, which confirm() maps to state 10. Elsewhere only
                // the first four rows exist.
                if(game.investigation.placeIndex == 1)
                    itemCount = 5;
                else
                    itemCount = 4;
                // The rows follow the order confirm() expects in state 3: 0 map, 1 entries, 2
                // notes, 3 people, 4 state 10.
                game.itemNames = new String[itemCount];
                game.titles = new Image[itemCount];
                game.itemNames[0] = game.resources.strings[13];
                game.itemNames[1] = game.resources.strings[16];
                game.itemNames[2] = game.resources.strings[14];
                game.itemNames[3] = game.resources.strings[15];
                if(game.investigation.placeIndex == 1)
                    game.itemNames[4] = game.resources.strings[17];
                // icons is set before buildLabels runs; buildLabels writes into icons itself only
                // in state 10.
                icons = game.resources.menuIcons();
                // 137 is the row width drawMenu gets for this state. buildLabels truncates the
                // names to 4 pixels less, 133.
                buildLabels(137, 20);
                if(savedSelection != -1)
                {
                    selection = savedSelection;
                    savedSelection = -1;
                }
                select(selection);
                addCommands();
                ready = true;
            }
            break;

        case 4:
            if(!ready)
            {
                buildBackground(4);
                if(savedItemCount != 0)
                {
                    itemCount = savedItemCount;
                    savedItemCount = 0;
                } else
                {
                    // A nonzero itemCount only lets select() run; the cursor is bounded by the 4x4
                    // grid in moveCursor, not by this count.
                    itemCount = game.investigation.placeCount();
                }
                int start;
                if(savedSelection != -1)
                {
                    start = savedSelection;
                    savedSelection = -1;
                } else
                {
                    // select() decodes the cell as a column in the low 16 bits and a row in the
                    // high 16 bits.
                    start = game.investigation.currentCell();
                }
                select(start);
                addCommands();
                ready = true;
            } else
            if((eventId = game.investigation.nextEvent()) != 0)
            {
                // The map needs only its packed cell and its count saved; it has no levels or
                // summary text.
                savedSelection = selection;
                savedItemCount = itemCount;
                reset();
                returnState = 4;
                nextState = 22;
            }
            break;

        case 6:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[27]);
                String paragraphs[] = game.investigation.notes();
                if(paragraphs != null)
                    game.lines = wrapParagraphs(paragraphs, 148);
                // Bit 2 is the content-area bit shared by the list, text, map and progress
                // drawers.
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 7:
        case 19:
            if(!ready)
            {
                Person people[] = null;
                String title = null;
                buildBackground(3);
                if(state == 7)
                {
                    people = game.investigation.peopleMet;
                    title = game.resources.strings[28];
                } else
                {
                    people = game.investigation.suspects();
                    title = game.resources.strings[38];
                }
                // With no people, itemCount stays 0 and itemNames null, so select() returns early
                // and drawIconList shows the empty text.
                if(people != null)
                {
                    itemCount = people.length;
                    game.itemNames = new String[itemCount];
                    // Two icons per person: index n*2 is the normal one and n*2+1 the highlighted
                    // one, picked by drawIconList.
                    icons = new Image[itemCount * 2];
                    Image sprites = game.resources.peopleSprites();
                    for(int n = 0; n < itemCount; n++)
                    {
                        // Names are cut to 140 pixels, which matches the width passed to
                        // drawIconList.
                        game.itemNames[n] = game.textRenderer.truncate(people[n].name, 140, game.resources.strings[74]);
                        buildPersonIcons(people[n], sprites, n * 2, icons);
                    }

                }
                setTitle(title);
                if(savedSelection != -1)
                {
                    selection = savedSelection;
                    savedSelection = -1;
                }
                select(selection);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 8:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[29]);
                // Each entry holds a name index in its low byte; drawEntryList tests bits 8-15
                // against 1 to pick the icon.
                entries = game.investigation.entriesHeld();
                if(entries != null)
                {
                    itemCount = entries.length;
                    String names[] = (String[])game.resources.caseTables()[0];
                    // first half: names cut to the list width, second half: full names for scrolling
                    game.itemNames = new String[itemCount << 1];
                    for(int n = 0; n < itemCount; n++)
                    {
                        int nameIndex = entries[n] & 0xff;
                        game.itemNames[n] = game.textRenderer.truncate(names[nameIndex], 131, game.resources.strings[74]);
                        game.itemNames[n + itemCount] = names[nameIndex] + " ";
                    }

                    if(savedSelection != -1)
                    {
                        selection = savedSelection;
                        savedSelection = -1;
                    }
                    select(selection);
                }
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 9:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[30]);
                // savedSelection is the row confirm() saved in state 8. back() leaves it set, so
                // state 8 reopens on that row.
                String text = game.investigation.entryText(savedSelection);
                if(text != null)
                    game.lines = game.textRenderer.wrap(text, 152, (byte)2);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 10:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[31]);
                itemCount = 5;
                game.itemNames = new String[itemCount];
                // Font 1 is selected before buildLabels measures and renders the five names.
                game.textRenderer.setFont((byte)1);
                game.titles = new Image[itemCount];
                // icons is allocated here because buildLabels fills it with the F1 to F5 labels in
                // state 10.
                icons = new Image[itemCount];
                game.itemNames[0] = game.resources.strings[18];
                game.itemNames[1] = game.resources.strings[19];
                game.itemNames[2] = game.resources.strings[20];
                game.itemNames[3] = game.resources.strings[21];
                game.itemNames[4] = game.resources.strings[22];
                buildLabels(138, 20);
                if(savedSelection != -1)
                {
                    selection = savedSelection;
                    savedSelection = -1;
                }
                select(selection);
                addCommands();
                ready = true;
            } else
            if((eventId = game.investigation.nextEvent()) != 0)
            {
                savedSelection = selection;
                reset();
                returnState = 10;
                nextState = 22;
            }
            break;

        case 11:
            if(!ready)
            {
                buildBackground(3);
                // savedSelection must still hold the person index set by confirm() in state 7.
                Person person = game.investigation.peopleMet[savedSelection];
                setTitle(person.name);
                game.lines = new String[6];
                game.lines[0] = game.resources.strings[43] + " " + person.age;
                game.lines[1] = game.resources.strings[44] + " " + person.job;
                game.lines[2] = game.resources.strings[45] + " " + person.height;
                game.lines[3] = game.resources.strings[46] + " " + person.hair;
                game.lines[4] = game.resources.strings[47] + " " + game.investigation.placeOf(person).name;
                game.lines[5] = person.description;
                // Each of the six fields is wrapped as its own paragraph, so wrapParagraphs puts
                // "***" lines between them.
                game.lines = wrapParagraphs(game.lines, 148);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 12:
        case 13:
            if(!ready)
            {
                String text = null;
                buildBackground(3);
                if(state == 12)
                {
                    setTitle(game.resources.strings[32]);
                    text = game.investigation.briefing();
                } else
                {
                    setTitle(game.resources.strings[33]);
                    text = game.investigation.lastEventText();
                }
                // Both texts fall back to strings[48] when the investigation has none to give.
                if(text == null)
                    text = game.resources.strings[48];
                // Plain text is wrapped to 152 pixels, the full width drawText uses. Paragraph
                // lists use 148.
                game.lines = game.textRenderer.wrap(text, 152, (byte)2);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 14:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[35]);
                String ranks[] = game.resources.ranks();
                // ranks() holds four strings per rank, with the name first. For example, 20
                // strings give 5 rows, named by ranks[0], ranks[4] and so on.
                itemCount = ranks.length / 4;
                game.itemNames = new String[itemCount];
                icons = new Image[itemCount * 2];
                for(int n = 0; n < itemCount; n++)
                {
                    game.itemNames[n] = game.textRenderer.truncate(ranks[n * 4], 134, game.resources.strings[74]);
                    // Rank rows share one picture and differ only in the highlight colour.
                    buildRankIcons(n * 2, icons);
                }

                if(savedSelection != -1)
                {
                    selection = savedSelection;
                    savedSelection = -1;
                }
                select(selection);
                dirty |= 2;
                addCommands();
                ready = true;
            } else
            if((eventId = game.investigation.nextEvent()) != 0)
            {
                savedSelection = selection;
                reset();
                returnState = 14;
                nextState = 22;
            }
            break;

        case 15:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[34]);
                // A null result shows strings[49] instead of leaving the text area empty.
                String paragraphs[] = game.investigation.closedCases();
                if(paragraphs != null)
                    game.lines = wrapParagraphs(paragraphs, 148);
                else
                    game.lines = game.textRenderer.wrap(game.resources.strings[49], 152, (byte)2);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 16:
            if(!ready)
            {
                buildBackground(3);
                // savedSelection is the rank row that confirm() saved in state 14; elements 0 to 3
                // of the result are used.
                String rank[] = game.investigation.rank(savedSelection);
                setTitle(rank[0]);
                game.lines = new String[3];
                game.lines[0] = game.resources.strings[50] + " " + rank[1];
                game.lines[1] = game.resources.strings[51] + rank[2];
                game.lines[2] = game.resources.strings[52] + rank[3];
                game.lines = wrapParagraphs(game.lines, 148);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 17:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[36]);
                // progress() gives the target. selection starts at 0 after reset() and counts up
                // to it, and drawProgress shows it as a percentage.
                itemCount = game.investigation.progress();
                dirty |= 2;
                addCommands();
                ready = true;
            } else
            // the bar grows one percent per tick up to the target
            if(selection < itemCount)
                selection++;
            break;

        case 18:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[37]);
                // confirm() moves from here to the suspect list in state 19.
                game.lines = game.textRenderer.wrap(game.resources.story(12), 148, (byte)2);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 20:
            if(!ready)
            {
                buildBackground(3);
                // savedSelection is the suspect row that back() saved in state 19; it picks both
                // the name and the text.
                setTitle(game.investigation.suspects()[savedSelection].name);
                game.lines = game.textRenderer.wrap(game.resources.suspectText(savedSelection), 148, (byte)2);
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 21:
            if(!ready)
            {
                buildBackground(3);
                setTitle(game.resources.strings[37]);
                StringBuffer text = new StringBuffer();
                // The result of game.investigation.accuse(savedSelection) chooses the message. savedSelection is
                // then cleared, because it has been used up.
                text.append(game.resources.strings[game.investigation.accuse(savedSelection) ? 69 : 70]);
                savedSelection = -1;
                // culprit() gives an index into suspects(); its name and text are filled into
                // strings[71] after the verdict message.
                int current = game.investigation.culprit();
                String values[] = {
                    game.investigation.suspects()[current].name, game.resources.suspectText(current)
                };
                text.append(game.textRenderer.format(game.resources.strings[71], values));
                game.lines = game.textRenderer.wrap(text.toString(), 148, (byte)2);
                savedSelection = -1;
                dirty |= 2;
                addCommands();
                ready = true;
            }
            break;

        case 22:
            if(!ready)
            {
                // Kind 22 draws a framed panel over most of the screen for the event text.
                buildBackground(22);
                // eventId holds the nonzero value nextEvent() returned when the previous screen
                // was left.
                game.lines = game.textRenderer.wrap(game.investigation.eventText(eventId), 158, (byte)2);
                addCommands();
                ready = true;
            }
            break;

        case 23:
            // returnState is 21 only when confirm() in state 21 led here. Any other route, such as
            // back() from state 3, marks the case as resumable before saving.
            if(returnState == 21)
            {
                game.investigation.reset(false);
                game.investigation.hasSavedCase = false;
            } else
            {
                game.investigation.hasSavedCase = true;
            }
            game.investigation.save();
            game.goToMenu();
            break;
        }
    }

    /**
     * Renders each full name into game.titles[n] first and only then truncates game.itemNames[n],
     * so drawMenu can scroll the full label on the selected row and print the short name on the
     * others. For example, width 137 cuts names to 133 pixels.
     */
    private void buildLabels(int width, int height)
    {
        for(int n = 0; n < game.itemNames.length; n++)
        {
            // Adds 8 pixels of padding; drawMenu compares this image width with its clip width to
            // decide whether the label scrolls.
            int labelWidth = game.textRenderer.stringWidth(game.itemNames[n]) + 8;
            game.titles[n] = game.textRenderer.createImage(game.itemNames[n], 0x112233, labelWidth, height, Graphics.LEFT);
            if(state == 10)
                icons[n] = game.textRenderer.createImage("F" + (n + 1), 0x112233, 20, height, Graphics.HCENTER | Graphics.VCENTER);
            game.itemNames[n] = game.textRenderer.truncate(game.itemNames[n], width - 4, game.resources.strings[74]);
        }

    }

    /**
     * Writes target[offset] and target[offset + 1] as 20x20 images of game.images[6], on black and
     * on 0xcccc00, for drawIconList.
     */
    private void buildRankIcons(int offset, Image target[])
    {
        // two variants per entry: normal and highlighted
        for(int variant = 0; variant < 2; variant++)
        {
            Image image = Image.createImage(20, 20);
            Graphics graphics = image.getGraphics();
            graphics.setColor(variant == 0 ? 0 : 0xcccc00);
            graphics.fillRect(0, 0, 20, 20);
            graphics.drawImage(game.images[6], 0, 0, Graphics.TOP | Graphics.LEFT);
            target[offset + variant] = image;
        }

    }

    /**
     * Writes target[offset] and target[offset + 1] as 20x20 images of the person's figure, on dark
     * and light grey backgrounds.
     */
    private void buildPersonIcons(Person person, Image sprites, int offset, Image target[])
    {
        // two variants per entry: normal and highlighted
        for(int variant = 0; variant < 2; variant++)
        {
            Image image = Image.createImage(20, 20);
            Graphics graphics = image.getGraphics();
            graphics.setColor(variant == 0 ? 0x666666 : 0xcccccc);
            graphics.fillRect(0, 0, 20, 20);
            // Shows only the 15x18 frame for person.figureFrame from the sprite sheet. Each frame is 15 pixels
            // wide.
            graphics.setClip(2, 1, 15, 18);
            // The sheet is shifted up 29 pixels, the same row drawPreview reads figures from. For
            // figureFrame 2, x = 2 - 30 = -28, so sheet columns 30 to 44 fall in the clip.
            graphics.drawImage(sprites, 2 - 15 * person.figureFrame, 1 - 29, Graphics.TOP | Graphics.LEFT);
            target[offset + variant] = image;
        }

    }

    /**
     * Wraps each paragraph to width and joins the results, with a "***" line between paragraphs
     * but none after the last. Example: paragraphs wrapping to 3 and 2 lines give 6 entries.
     */
    private String[] wrapParagraphs(String paragraphs[], int width)
    {
        // Starts with room for two lines per paragraph and grows by 5 when that is exceeded.
        Vector lines = new Vector(paragraphs.length * 2, 5);
        for(int n = 0; n < paragraphs.length; n++)
        {
            String wrapped[] = game.textRenderer.wrap(paragraphs[n], width, (byte)2);
            for(int line = 0; line < wrapped.length; line++)
                lines.addElement(wrapped[line]);

            if(n < paragraphs.length - 1)
                lines.addElement("***");
        }

        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Acts on the state 2 menu only, with Canvas.FIRE to go deeper and 48 to go back. It ends by
     * setting bit 1, so the whole screen is repainted.
     */
    private void navigate(int key)
    {
        if(state != 2 || itemCount == 0)
            return;
        // current and count come from the bytes for the current level. At levels 2 and 3, last is
        // true on the final row, and that row acts as back.
        int current = selectionAt(level);
        int count = countAt(level);
        boolean last = current == count - 1;
        switch(level)
        {
        case 1:
            // Key 8 selects and key 48 goes back. At level 1, the last row leaves to state 3, the
            // second-to-last row calls game.investigation.askForAccusation(), and any other row opens its columns.
            if(key == Canvas.FIRE)
                if(last)
                {
                    nextState = 3;
                    game.investigation.leave();
                    // reset() keeps nextState, so the next update() opens the main menu in state
                    // 3.
                    reset();
                } else
                if(current == count - 2)
                    game.investigation.askForAccusation();
                else
                {
                    level = 2;
                    // select(0) opens column 0, which also stores that column's level 3 count.
                    select(0);
                }
            break;

        case 2:
            if(key == 48)
            {
                // Only the level byte changes. selectionAt(1) still finds the person row, since
                // selection keeps all its bytes.
                level = 1;
                hint = null;
            } else
            if(last)
                navigate(48);
            else
            {
                level = 3;
                select(0);
            }
            break;

        case 3:
            if(key == 48)
            {
                level = 2;
                // Drops the answer text and flips the summary bit so the summary area changes with
                // it.
                game.lines = null;
                toggleDirty(32);
                // Selecting the column again clears the level 3 row byte and reloads the level 3
                // count for that column.
                select(selectionAt(2));
            }
            if(key == Canvas.FIRE)
            {
                if(last)
                {
                    navigate(48);
                    break;
                }
                // A new answer is shown from its top.
                game.scrollOffset = 0;
                Person person = place.person(selectionAt(1));
                // Column 0 asks question number current of the person; the other column with level
                // 3 rows shows evidence number current. The final column never reaches level 3,
                // because level 2 treats it as back.
                if(selectionAt(2) == 0)
                {
                    game.lines = game.investigation.ask(current, person);
                    break;
                }
                game.lines = game.investigation.show(current, person);
            }
            break;
        }
        dirty |= 1;
    }

    private void select(int index)
    {
        // The hint is cleared before the empty check, so even an empty list drops an old hint.
        hint = null;
        if(itemCount == 0)
            return;
        switch(state)
        {
        case 2:
            int count = countAt(level);
            switch(level)
            {
            case 1:
                // Level 1 wraps. For example, with count 5, index 5 becomes 0 and -1 becomes 4.
                int item = clamp(index, true, 0, count - 1);
                if(item < count - 2)
                    setTitle(place.person(item).name);
                else
                if(item < count - 1)
                {
                    setTitle(place.name);
                    hint = game.resources.strings[67];
                } else
                {
                    setTitle(place.name);
                    hint = game.resources.strings[64];
                }
                dirty |= 8;
                // Bits 8, 0x40 and 0x80 repaint the left column, the preview and the hint bar.
                dirty |= 0x40;
                dirty |= 0x80;
                selection = item;
                break;

            case 2:
                int column = clamp(index, true, 0, count - 1);
                dirty |= 0x10;
                dirty |= 0x80;
                // Keeps only the person byte, then adds the column. For example, person 2 in
                // column 1 is 0x102; moving to column 2 gives 0x202.
                selection &= 0xff;
                selection += column << 8;
                // Clears the old level 3 count, since it belonged to the previous column.
                itemCount &= 0xffff;
                if(column == 0)
                {
                    // With 2 columns, count - 2 is 0, so column 0 takes this branch first and the
                    // evidence branch is never reached.
                    itemCount += game.investigation.questionCount(place.person(selectionAt(1))) << 16;
                    hint = game.resources.strings[65];
                } else
                if(column == count - 2)
                {
                    // The +1 is part of the level 3 count, not added after the shift. For example,
                    // evidenceCount() = 3 stores a count of 4 in bits 16-23.
                    itemCount += (game.investigation.evidenceCount() + 1) << 16;
                    hint = game.resources.strings[66];
                } else
                {
                    hint = game.resources.strings[68];
                }
                break;

            case 3:
                // Level 3 does not wrap; the row stops at the first or last line.
                int line = clamp(index, false, 0, count - 1);
                dirty |= 0x80;
                dirty |= 0x20;
                dirty |= 0x100;
                dirty |= 0x40;
                StringBuffer text = new StringBuffer();
                text.append(line + 1).append(". ");
                if(selectionAt(2) == 0)
                    text.append(game.investigation.question(line, place.person(selectionAt(1))));
                else
                    text.append(game.investigation.evidenceName(line));
                detail = text.toString();
                // 6 is the starting x of the detail marquee in drawHint, which also snaps back to
                // 6.
                scrollX = 6;
                // Keeps the person and column bytes and replaces the level 3 row.
                selection &= 0xffff;
                selection += line << 16;
                break;
            }
            break;

        case 3:
        case 7:
        case 8:
        case 10:
        case 14:
        case 19:
            // scrollX is the starting x of the selected row's marquee: 30 for the drawMenu
            // screens, whose x is 30, and 34 for the entry list, whose text starts at 34.
            if(state == 3)
                scrollX = 30;
            else
            if(state == 10)
                scrollX = 30;
            else
            if(state == 8)
                scrollX = 34;
            int chosen = clamp(index, true, 0, itemCount - 1);
            dirty |= 2;
            selection = chosen;
            break;

        case 4:
            // low half: column, high half: row
            game.investigation.placeIndex = game.investigation.placeAt(index & 0xffff, index >> 16);
            place = game.investigation.currentPlace();
            setTitle(place.name);
            dirty |= 2;
            // selection keeps the packed cell, so moveCursor can decode it on the next key.
            selection = index;
            break;
        }
    }

    /**
     * Keeps value within min to max. With wrap, a value past one end jumps to the other end;
     * without it, the value stops at the end. When max is negative (an empty count), the value
     * comes back unchanged.
     */
    private int clamp(int value, boolean wrap, int min, int max)
    {
        if(max < 0)
            return value;
        if(value > max)
        {
            if(wrap)
                value = min;
            else
                value = max;
        } else
        if(value < min)
            if(wrap)
                value = max;
            else
                value = min;
        return value;
    }

    // selection in the state 2 menu holds one byte per level
    private int selectionAt(int menuLevel)
    {
        // Outside state 2 the result is 0, whatever the level.
        int value = 0;
        if(state == 2)
            switch(menuLevel)
            {
            case 1:
                value = selection & 0xff;
                break;

            case 2:
                value = selection >> 8 & 0xff;
                break;

            case 3:
                value = selection >> 16 & 0xff;
                break;
            }
        return value;
    }

    // item count in the state 1 and 2 menus holds one byte per level
    private int countAt(int menuLevel)
    {
        // Outside states 1 and 2 the result is 0.
        int value = 0;
        if(state == 2 || state == 1)
            switch(menuLevel)
            {
            case 1:
                value = itemCount & 0xff;
                break;

            case 2:
                value = itemCount >> 8 & 0xff;
                break;

            case 3:
                value = itemCount >> 16 & 0xff;
                break;
            }
        return value;
    }

    /**
     * Kinds 1 and 2 add the place picture and then share the kind 22 layout. Every other kind gets
     * the list layout, and kind 4 also gets the map.
     */
    private void buildBackground(int kind)
    {
        Image picture = null;
        switch(kind)
        {
        case 1:
        case 2:
            picture = game.resources.placePicture(place.picture);
            // fall through

        case 22:
            {
                // Each drawer later restores its own region from game.background, so everything
                // static is painted once here.
                game.background = Image.createImage(176, 176);
                Graphics graphics = game.background.getGraphics();
                graphics.setColor(0x999988);
                graphics.fillRect(0, 0, 176, 176);
                graphics.setColor(0);
                // A black frame whose inner parts are the summary box at y 20 and the picture
                // below it at y 66.
                graphics.fillRect(30, 1, 116, 139);
                if(picture != null)
                {
                    // The picture sits just under the summary box, which ends at 20 + 45 = 65.
                    graphics.drawImage(picture, 31, 66, Graphics.TOP | Graphics.LEFT);
                    // The picture is no longer needed once drawn, so a collection is requested.
                    System.gc();
                }
                graphics.setColor(0xeeeeee);
                graphics.fillRect(31, 20, 114, 45);
                int tileHeight = game.images[15].getHeight();
                // One extra tile covers the remainder. For example, a tile height of 20 gives 1 +
                // 7 = 8 tiles (160 pixels), cut off at 141 by the clip.
                int tiles = 1 + 141 / tileHeight;
                int y = 0;
                graphics.setClip(0, y, 176, 141);
                for(int tile = 0; tile < tiles; tile++)
                {
                    graphics.drawImage(game.images[15], 0, y, Graphics.TOP | Graphics.LEFT);
                    // The tiles fill both side columns, x 0 and x 148, which drawLeftColumn and
                    // drawRightColumn restore.
                    graphics.drawImage(game.images[15], 148, y, Graphics.TOP | Graphics.LEFT);
                    y += tileHeight;
                }

                int tileWidth = game.images[15].getWidth();
                graphics.setColor(0x525552);
                graphics.drawLine(0, 0, tileWidth - 2, 0);
                graphics.drawLine(176 - tileWidth, 0, 174, 0);
                int bottom = 140;
                graphics.setColor(0);
                graphics.drawLine(0, bottom, tileWidth - 2, bottom);
                graphics.drawLine(176 - tileWidth, bottom, 174, bottom);
                graphics.setColor(0xcccccc);
                // The clip trims the frame drawn around the title area at 31,2.
                graphics.setClip(31, 2, 113, 16);
                graphics.drawRect(31, 2, 114, 17);
                graphics.setClip(0, 0, 176, 176);
                graphics.setColor(0);
                // The bottom bar at 1,142 is the area drawHint restores and writes into.
                graphics.fillRect(1, 142, 173, 33);
                graphics.setColor(0xcccccc);
                graphics.drawRect(1, 142, 173, 33);
                if(kind == 22)
                {
                    graphics.setColor(0xcccccc);
                    graphics.fillRect(4, 4, 166, 166);
                    graphics.setColor(0);
                    graphics.drawRect(4, 4, 166, 166);
                    graphics.drawLine(6, 28, 168, 28);
                    graphics.drawLine(6, 155, 168, 155);
                    graphics.drawImage(game.images[12], 11, 10, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

        default:
            {
                game.background = Image.createImage(176, 176);
                Graphics graphics = game.background.getGraphics();
                graphics.setColor(0xbb9977);
                graphics.fillRect(0, 0, 176, 176);
                // The header band from y 6 to 26 is filled with 0x334466, the colour setTitle uses
                // behind list-screen titles.
                int y = 6;
                graphics.setColor(0x334466);
                graphics.fillRect(0, y, 176, 20);
                graphics.setColor(0);
                graphics.drawLine(0, y, 176, y);
                y += 19;
                graphics.drawLine(0, y, 176, y);
                if(kind == 4)
                {
                    graphics.drawImage(game.resources.map(), 5, 30, Graphics.TOP | Graphics.LEFT);
                    System.gc();
                    // Each point on the map gets a marker. The extra overlay is drawn only when
                    // game.investigation.visited(point) returns false.
                    for(int n = 0; n < game.investigation.placeCount(); n++)
                    {
                        Place point = game.investigation.place(n);
                        int pointX = 5 + point.x;
                        // Markers use the offset 5,30 of the map image, as drawMap does for the
                        // cursor.
                        int pointY = 30 + point.y;
                        graphics.drawImage(game.images[4], pointX, pointY, Graphics.HCENTER | Graphics.VCENTER);
                        if(!game.investigation.visited(point))
                            graphics.drawImage(game.images[3], pointX + game.resources.layoutNumbers[2], pointY + game.resources.layoutNumbers[3], Graphics.TOP | Graphics.LEFT);
                    }

                } else
                {
                    // The content panel at 5,30,166,140 is the region every list and text drawer
                    // restores.
                    graphics.setColor(0x334466);
                    graphics.fillRect(5, 30, 166, 140);
                    graphics.setColor(0xaaaaaa);
                    graphics.drawRect(5, 30, 165, 139);
                }
                game.drawBorder(graphics);
                break;
            }
        }
    }

    /**
     * Before the screen is built, game.drawScreen is shown instead. Afterwards, each drawer checks
     * its own dirty bits, so a frame repaints only what changed.
     */
    public final void paint(Graphics graphics)
    {
        if(!ready)
        {
            game.drawScreen(graphics);
            return;
        }
        drawBackground(graphics);
        drawTitle(graphics);
        switch(state)
        {
        case 2:
            // Four state 2 regions are drawn, then control falls into state 1 to draw the summary
            // too.
            drawPreview(graphics);
            drawHint(graphics);
            drawLeftColumn(graphics);
            drawRightColumn(graphics);
            // fall through

        case 1:
            drawSummary(graphics);
            break;

        case 3:
            drawMenu(30, 137, 20, 2, graphics);
            break;

        case 4:
            drawMap(graphics);
            break;

        case 6:
        case 9:
        case 12:
        case 13:
        case 15:
        case 18:
        case 20:
        case 21:
            drawText(game.resources.strings[55], Graphics.HCENTER, graphics);
            break;

        case 7:
        case 19:
            drawIconList(31, 35, 20, 2, 140, graphics);
            break;

        case 8:
            drawEntryList(graphics);
            break;

        case 10:
            drawMenu(30, 138, 20, 3, graphics);
            break;

        case 11:
        case 16:
            drawText(game.resources.strings[55], Graphics.LEFT, graphics);
            break;

        case 14:
            drawIconList(31, 34, 20, 3, 140, graphics);
            break;

        case 17:
            drawProgress(graphics);
            break;

        case 22:
            // Event text is redrawn only once game.lastFrameTime has moved on by 50 or more since
            // the last draw.
            if(game.lastFrameTime - lastTextTime >= 50L)
            {
                game.drawBackground(4, 31, 166, 121, graphics);
                game.scrollOffset = game.drawTextColumn(game.lines, 8, 31, 158, 121, Graphics.HCENTER, graphics, game.scrollOffset);
                lastTextTime = game.lastFrameTime;
            }
            break;

        default:
            break;
        }
        // Bit 1 is cleared only after every drawer has seen it, so a full redraw happens exactly
        // once.
        if((dirty & 1) != 0)
            toggleDirty(1);
    }

    // bit 0 marks the whole screen for redrawing
    private boolean isDirty(int flag)
    {
        return (dirty & flag) != 0 || (dirty & 1) != 0;
    }

    /**
     * Flips the bit; callers use it to clear a bit they expect to be set.
     */
    private void toggleDirty(int flag)
    {
        dirty ^= flag;
    }

    public final void drawProgress(Graphics graphics)
    {
        if(!isDirty(2))
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        String percent = selection + "%";
        // Example: at 50 percent, the bar is 114 * 50 / 100 = 57 high and starts at y 161 - 57 =
        // 104.
        int barHeight = 114 * selection / 100;
        int barTop = 161 - barHeight;
        graphics.setColor(255);
        graphics.fillRect(20, barTop, 136, barHeight);
        graphics.setColor(0);
        graphics.drawRect(20, 47, 136, 114);
        game.textRenderer.setFont((byte)1);
        int textX = 20 + (136 - game.textRenderer.stringWidth(percent)) / 2;
        int textY = 47 + (114 - game.textRenderer.height) / 2;
        game.textRenderer.drawString(percent, textX, textY, false, graphics);
        // The area stays dirty until the count reaches its target, so each paint shows the next
        // step.
        if(selection >= itemCount)
            toggleDirty(2);
    }

    private void drawIconList(int textX, int y, int rowHeight, int gap, int height, Graphics graphics)
    {
        if(!isDirty(2))
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        if(game.itemNames != null)
        {
            // Rows per screen. With the values paint passes, 140 / 22 and 140 / 23 both give 6.
            int visible = height / (rowHeight + gap);
            // The window keeps the selected row at the bottom once it passes the first screen. For
            // example, selection 8 with 6 visible shows rows 3 to 8.
            int first = (selection - visible) + 1;
            if(first <= 0)
                first = 0;
            int last = first + visible;
            if(last > game.itemNames.length)
                last = game.itemNames.length;
            game.textRenderer.setFont((byte)1);
            // centres the text vertically in the row
            int textOffset = (rowHeight - game.textRenderer.height) >> 1;
            for(int row = first; row < last; row++)
            {
                int icon = 0;
                if(selection == row)
                    icon = row * 2 + 1;
                else
                    icon = row * 2;
                graphics.drawImage(icons[icon], 8, y, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawString(game.itemNames[row], textX, y + textOffset, true, graphics);
                if(selection == row)
                {
                    int textWidth = game.textRenderer.stringWidth(game.itemNames[row]);
                    int lineY = y + textOffset + game.textRenderer.height + 1;
                    graphics.setColor(0xcccccc);
                    graphics.drawLine(textX, lineY, textX + textWidth, lineY);
                }
                y += rowHeight + gap;
            }

            game.drawScrollBar(selection, game.itemNames.length - 1, 168, 30, 140, graphics, 0x999999);
        } else
        {
            int emptyX = 12 + (152 - game.textRenderer.stringWidth(game.resources.strings[55])) / 2;
            int emptyY = 39 + (122 - game.textRenderer.height) / 2;
            game.textRenderer.drawString(game.resources.strings[55], emptyX, emptyY, false, graphics);
        }
        toggleDirty(2);
    }

    private void drawEntryList(Graphics graphics)
    {
        if(!isDirty(2))
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        int y = 35;
        boolean scrolling = false;
        if(game.itemNames != null)
        {
            // Six rows, each 22 pixels apart, fill the content panel.
            int visible = 6;
            int first = (selection - visible) + 1;
            if(first <= 0)
                first = 0;
            int last = first + visible;
            if(last > itemCount)
                last = itemCount;
            game.textRenderer.setFont((byte)1);
            int textOffset = (20 - game.textRenderer.height) >> 1;
            int clipWidth = 127;
            for(int row = first; row < last; row++)
            {
                int icon = (entries[row] >>> 8 & 0xff) != 1 ? 14 : 13;
                graphics.drawImage(game.images[icon], 8, y, Graphics.TOP | Graphics.LEFT);
                if(selection == row)
                {
                    graphics.setColor(0x112233);
                    graphics.fillRect(30, y, 135, 20);
                    graphics.setClip(33, y, clipWidth + 2, 20);
                    // The selected row draws the full copy from the second half of itemNames,
                    // starting at scrollX.
                    game.textRenderer.drawString(game.itemNames[row + itemCount], scrollX, y + textOffset, true, graphics);
                    int textWidth = game.textRenderer.stringWidth(game.itemNames[row + itemCount]);
                    if(textWidth > clipWidth)
                    {
                        // a long name scrolls with a second copy following it
                        scrolling = true;
                        // A 10-pixel gap comes before the repeated copy. Once the first copy has scrolled
                        // fully past the left edge at 30, the offset snaps back.
                        game.textRenderer.drawString(game.itemNames[row + itemCount], scrollX + textWidth + 10, y + textOffset, true, graphics);
                        scrollX--;
                        if(scrollX + textWidth + 10 <= 30)
                            scrollX = 30;
                    }
                    graphics.setClip(5, 30, 166, 140);
                } else
                {
                    game.textRenderer.drawString(game.itemNames[row], 34, y + textOffset, true, graphics);
                }
                y += 22;
            }

            game.drawScrollBar(selection, itemCount - 1, 168, 30, 140, graphics, 0x999999);
        } else
        {
            int emptyX = 12 + (152 - game.textRenderer.stringWidth(game.resources.strings[55])) / 2;
            int emptyY = 39 + (122 - game.textRenderer.height) / 2;
            game.textRenderer.drawString(game.resources.strings[55], emptyX, emptyY, false, graphics);
        }
        // Bit 2 stays set while a long name scrolls, so it moves one pixel on each paint.
        if(!scrolling)
            toggleDirty(2);
    }

    private void drawText(String emptyText, int style, Graphics graphics)
    {
        // A pending scroll repaints the text even when bit 2 is clear.
        if(!isDirty(2) && game.scrollDir == 0)
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        game.textRenderer.setFont((byte)1);
        // The text area is 12 lines tall.
        int areaHeight = 12 * game.textRenderer.height;
        if(game.lines == null)
        {
            int emptyX = 12 + (152 - game.textRenderer.stringWidth(emptyText)) / 2;
            int emptyY = 39 + (areaHeight - game.textRenderer.height) / 2;
            game.textRenderer.drawString(emptyText, emptyX, emptyY, false, graphics);
        } else
        {
            int textHeight = game.lines.length * game.textRenderer.height;
            int step = areaHeight >> 1;
            // game.scrollDir is a pending scroll of -1 or +1 set by the key handler. Each step moves half
            // the visible text area.
            game.scrollOffset += game.scrollDir * step;
            game.scrollDir = 0;
            game.scrollOffset = game.drawScrollingText(game.lines, 12, 39, 152, areaHeight, style, graphics, game.scrollOffset, step, textHeight);
            // The bar's range is how far the text overruns the area.
            game.drawScrollBar(game.scrollOffset, textHeight - areaHeight, 168, 30, 140, graphics, 0x999999);
        }
        toggleDirty(2);
    }

    private void drawMenu(int x, int width, int rowHeight, int gap, Graphics graphics)
    {
        if(!isDirty(2))
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        // With the values paint passes, 140 / 22 and 140 / 23 both give 6 rows.
        int visible = 140 / (rowHeight + gap);
        int row = (selection - visible) + 1;
        if(row <= 0)
            row = 0;
        int last = row + visible;
        if(last > game.itemNames.length)
            last = game.itemNames.length;
        game.textRenderer.setFont((byte)3);
        int textOffset = (rowHeight - game.textRenderer.height) >> 1;
        int y = 34;
        boolean scrolling = false;
        // The clip leaves a 4-pixel margin each side. For example, width 137 gives 129.
        for(int clipWidth = width - 8; row < last; row++)
        {
            // icons[row] is the menu icon in state 3 and the F-number label in state 10.
            graphics.drawImage(icons[row], 8, y, Graphics.TOP | Graphics.LEFT);
            if(selection == row)
            {
                graphics.setColor(0x112233);
                graphics.fillRect(x, y, width, rowHeight);
                graphics.setClip(x + 4, y, clipWidth, rowHeight);
                graphics.drawImage(game.titles[row], scrollX, y, Graphics.TOP | Graphics.LEFT);
                int labelWidth = game.titles[row].getWidth();
                if(labelWidth > clipWidth)
                {
                    scrolling = true;
                    // A second copy follows directly after the label image, which already carries
                    // its 8 pixels of padding.
                    graphics.drawImage(game.titles[row], scrollX + labelWidth, y, Graphics.TOP | Graphics.LEFT);
                    scrollX--;
                    // Once the first copy has moved fully past x, the label starts over at x.
                    if(scrollX + labelWidth <= x)
                        scrollX = x;
                }
                graphics.setClip(5, 30, 166, 140);
            } else
            {
                game.textRenderer.drawString(game.itemNames[row], x + 4, y + textOffset, true, graphics);
            }
            y += rowHeight + gap;
        }

        // The scroll bar appears only when there are more rows than fit.
        if(visible < game.itemNames.length)
            game.drawScrollBar(selection, game.itemNames.length - 1, 168, 30, 140, graphics, 0x999999);
        if(!scrolling)
            toggleDirty(2);
    }

    private void drawMap(Graphics graphics)
    {
        if(!isDirty(2))
            return;
        game.drawBackground(5, 30, 166, 140, graphics);
        // The cursor image is centred on the current place, using the same 5,30 offset as the map
        // markers.
        graphics.drawImage(game.images[2], 5 + place.x, 30 + place.y, Graphics.HCENTER | Graphics.VCENTER);
        toggleDirty(2);
    }

    private void drawSummary(Graphics graphics)
    {
        // Bit 32 is not cleared here, so the summary keeps being redrawn whenever lastTextTime
        // allows.
        if(!isDirty(32))
            return;
        if(game.lastFrameTime - lastTextTime < 50L)
            return;
        game.drawBackground(31, 20, 114, 45, graphics);
        if(game.lines != null)
        {
            game.textRenderer.setFont((byte)2);
            // drawTextColumn returns the offset for the next draw, which is stored back.
            game.scrollOffset = game.drawTextColumn(game.lines, 33, 20, 110, 45, Graphics.HCENTER, graphics, game.scrollOffset);
            lastTextTime = game.lastFrameTime;
        }
    }

    private void drawHint(Graphics graphics)
    {
        if(!isDirty(128))
            return;
        game.drawBackground(1, 142, 174, 34, graphics);
        // At level 3 the bar shows detail, the numbered question or evidence, instead of the short
        // hint.
        if(level == 3)
        {
            graphics.setColor(0xeeeeee);
            graphics.fillRect(1, 142, 173, 33);
            graphics.setColor(0xcccccc);
            graphics.drawRect(1, 142, 173, 33);
            // Bit 256 draws a small scroll bar at the right edge for the level 3 row; with no
            // rows, the bit is flipped instead.
            if(isDirty(256))
            {
                int count = countAt(3);
                if(count != 0)
                {
                    graphics.setClip(172, 142, 4, 34);
                    game.drawScrollBar(selectionAt(3), count - 1, 172, 142, 34, graphics, 0xcccccc);
                } else
                {
                    toggleDirty(256);
                }
            }
            game.textRenderer.setFont((byte)2);
            int textWidth = game.textRenderer.stringWidth(detail);
            graphics.setClip(5, 155, 166, game.textRenderer.height);
            game.textRenderer.drawString(detail, scrollX, 155, true, graphics);
            // Text wider than 164 pixels moves one pixel left per paint, with a second copy 15
            // pixels after it; once that copy reaches x 6, it starts over at 6. Narrower text has
            // both bits flipped after one draw.
            if(textWidth > 164)
            {
                game.textRenderer.drawString(detail, scrollX + textWidth + 15, 155, true, graphics);
                scrollX--;
                if(scrollX + textWidth + 15 <= 6)
                    scrollX = 6;
            } else
            {
                toggleDirty(128);
                toggleDirty(256);
            }
        } else
        if(hint != null)
        {
            game.textRenderer.setFont((byte)1);
            int textWidth = game.textRenderer.stringWidth(hint);
            game.textRenderer.drawString(hint, (176 - textWidth) / 2, 155, true, graphics);
            toggleDirty(128);
        }
    }

    private void drawPreview(Graphics graphics)
    {
        // A place with nobody present has no preview.
        if(!isDirty(64) || place.peopleCount() <= 0)
            return;
        int top = 65;
        game.drawBackground(31, top, 115, 140 - top, graphics);
        int item = selectionAt(1);
        // The last two level 1 rows are actions with no person preview. The body and figure are
        // clipped out of the single sprite sheet, at offsets from the person's body and figure frames.
        if(item < countAt(1) - 2 && icons[0] != null)
        {
            // At level 3, game.images[5] is drawn once an answer is showing in game.lines.
            if(level == 3 && game.lines != null)
                graphics.drawImage(game.images[5], 84, 65, Graphics.TOP | Graphics.LEFT);
            Person person = place.person(item);
            // Body frames are 47 pixels wide at the top of the sheet. For example, bodyFrame 1
            // gives x = -10, so sheet columns 47 to 93 show in the clip.
            int bodyX = 37 - 47 * person.bodyFrame;
            int bodyY = 109;
            graphics.setClip(37, 109, 47, 29);
            graphics.drawImage(icons[0], bodyX, bodyY, Graphics.TOP | Graphics.LEFT);
            // Figure frames sit 29 pixels down the sheet, since the clip top 91 minus the draw y
            // 62 is 29.
            int figureX = 53 - 15 * person.figureFrame;
            int figureY = 62;
            graphics.setClip(53, 91, 15, 18);
            graphics.drawImage(icons[0], figureX, figureY, Graphics.TOP | Graphics.LEFT);
        }
        toggleDirty(64);
    }

    private void drawRightColumn(Graphics graphics)
    {
        if(!isDirty(16))
            return;
        game.drawBackground(148, 0, 29, 141, graphics);
        // Columns show at levels 2 and 3; at level 1 the area is only restored.
        if(level == 2 || level == 3)
        {
            int y = 5;
            int iconHeight = game.images[8].getHeight();
            int iconWidth = game.images[8].getWidth();
            int current = selectionAt(2);
            int count = countAt(2);
            for(int n = 0; n < count; n++)
            {
                int color = 0xffffff;
                if(current == n)
                    color = 0xcccc00;
                graphics.setColor(color);
                graphics.fillRect(152, y, iconWidth, iconHeight);
                // Column 0 uses game.images[8], the middle columns game.images[7], and the final
                // (back) column game.images[10].
                if(n < count - 1)
                    graphics.drawImage(game.images[n != 0 ? 7 : 8], 152, y, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(game.images[10], 152, y, Graphics.TOP | Graphics.LEFT);
                y += iconHeight + 1;
            }

        }
        toggleDirty(16);
    }

    private void drawLeftColumn(Graphics graphics)
    {
        if(!isDirty(8))
            return;
        game.drawBackground(0, 0, 29, 141, graphics);
        if(level == 1)
        {
            int count = countAt(1);
            int y = 5;
            int iconHeight = game.images[6].getHeight();
            int iconWidth = game.images[6].getWidth();
            int current = selectionAt(1);
            for(int n = 0; n < count; n++)
            {
                int color = 0xffffff;
                if(current == n)
                    color = 0xcccc00;
                graphics.setColor(color);
                graphics.fillRect(4, y, iconWidth, iconHeight);
                // Person rows use game.images[6], the second-to-last row game.images[11] and the
                // last row game.images[9], matching the actions navigate gives those rows.
                if(n < count - 2)
                    graphics.drawImage(game.images[6], 4, y, Graphics.TOP | Graphics.LEFT);
                else
                if(n < count - 1)
                    graphics.drawImage(game.images[11], 4, y, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(game.images[9], 4, y, Graphics.TOP | Graphics.LEFT);
                y += iconHeight + 1;
            }

        }
        toggleDirty(8);
    }

    private void drawTitle(Graphics graphics)
    {
        if(!isDirty(4))
            return;
        if(state == 22)
            return;
        // Title updates are also limited to one per 50 of game.lastFrameTime.
        if(game.lastFrameTime - lastTitleTime < 50L)
            return;
        if(titleImage == null)
            return;
        if(titleScrolling)
        {
            // a title wider than its area moves back and forth
            if((titleStep >= 0 || titleX + titleWidth < titleAreaX + titleAreaWidth - 10) && titleX <= titleAreaX + 11)
                titleStep = 1;
            else
                titleStep = -1;
            // A wide title starts at titleAreaX + 1 moving left. It turns right once its right end
            // is more than 10 pixels inside the area, and turns left again after passing
            // titleAreaX + 11.
            titleX += titleStep;
        } else
        {
            // A title that fits is drawn once, then its bit is flipped.
            toggleDirty(4);
        }
        game.drawBackground(titleAreaX, titleAreaY, titleAreaWidth, titleAreaHeight, graphics);
        graphics.drawImage(titleImage, titleX, titleTextY, Graphics.TOP | Graphics.LEFT);
        lastTitleTime = game.lastFrameTime;
    }

    private void drawBackground(Graphics graphics)
    {
        // The full background is copied only on a full redraw; otherwise each drawer restores its
        // own region.
        if((dirty & 1) != 0)
            game.drawBackground(0, 0, 176, 176, graphics);
    }

    public final void keyPressed(int action)
    {
        switch(state)
        {
        case 1:
        case 22:
            // In states 1 and 22, FIRE queues the next command.
            if(action == Canvas.FIRE)
                game.pendingCommand = getDefaultCommand();
            break;

        case 2:
            {
                // UP and DOWN move within the current level; clamp in select() wraps or stops them
                // depending on the level.
                int current = selectionAt(level);
                if(action == Canvas.UP)
                    select(current - 1);
                else
                if(action == Canvas.DOWN)
                    select(current + 1);
                else
                if(action == Canvas.FIRE)
                    navigate(action);
                // Moving at level 3 clears the last answer, so it is not shown beside another
                // question.
                if(level == 3 && action != Canvas.FIRE)
                    game.lines = null;
                break;
            }

        case 3:
        case 7:
        case 8:
        case 10:
        case 14:
        case 19:
            // select() wraps these lists at both ends.
            if(action == Canvas.UP)
            {
                select(selection - 1);
                break;
            }
            if(action == Canvas.DOWN)
            {
                select(selection + 1);
                break;
            }
            if(action == Canvas.FIRE)
                game.pendingCommand = getDefaultCommand();
            break;

        case 4:
            if(action == Canvas.UP)
            {
                // Each direction is resolved by moveCursor to a packed cell that select() can
                // decode.
                select(moveCursor(0, -1));
                break;
            }
            if(action == Canvas.DOWN)
            {
                select(moveCursor(0, 1));
                break;
            }
            if(action == Canvas.LEFT)
            {
                select(moveCursor(-1, 0));
                break;
            }
            if(action == Canvas.RIGHT)
            {
                select(moveCursor(1, 0));
                break;
            }
            if(action == Canvas.FIRE)
                game.pendingCommand = getDefaultCommand();
            break;

        case 6:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 18:
        case 20:
        case 21:
            // The text screens only record a scroll direction; drawText applies it on the next
            // paint.
            if(action == Canvas.UP)
            {
                game.scrollDir = -1;
                break;
            }
            if(action == Canvas.DOWN)
            {
                game.scrollDir = 1;
                break;
            }
            if(action == Canvas.FIRE)
                game.pendingCommand = getDefaultCommand();
            break;

        default:
            break;
        }
    }

    // moves on the 4x4 map grid, skipping cells of type 15
    private int moveCursor(int dx, int dy)
    {
        // The packed selection is decoded as a column in the low 16 bits and a row in the high 16
        // bits.
        int row = selection >> 16;
        int newRow = row + dy;
        int column = selection & 0xffff;
        int newColumn = column + dx;
        boolean blocked = true;
        if(dy != 0)
        {
            // A vertical move steps rows in the direction dy from the current column. If that
            // column has no usable cell, it tries the columns to its right with the row reset to
            // row + dy.
            for(newColumn = column; newColumn < 4; newColumn++)
            {
                for(; newRow >= 0 && newRow < 4; newRow += dy)
                {
                    if(game.investigation.placeAt(newColumn, newRow) != 15)
                    {
                        blocked = false;
                        break;
                    }
                }

                if(!blocked)
                    break;
                newRow = row + dy;
            }

        }
        if(dx != 0)
        {
            blocked = true;
            // A horizontal move steps columns in the direction dx from the current row. If that
            // row has no usable cell, it tries the rows above it with the column reset to column +
            // dx.
            for(newRow = row; newRow >= 0; newRow--)
            {
                for(; newColumn >= 0 && newColumn < 4; newColumn += dx)
                {
                    if(game.investigation.placeAt(newColumn, newRow) != 15)
                    {
                        blocked = false;
                        break;
                    }
                }

                if(!blocked)
                    break;
                newColumn = column + dx;
            }

        }
        // When no usable cell is found, the cursor stays where it was.
        if(blocked)
        {
            newColumn = column;
            newRow = row;
        }
        // Repacks row and column. For example, column 2, row 3 becomes (3 << 16) | 2.
        selection &= 0xffff;
        selection |= newRow << 16;
        selection &= ~0xffff;
        selection |= newColumn;
        return selection;
    }

    public final void keyRepeated(int action)
    {
    }

    public final void confirm()
    {
        // Every state except 2 rebuilds after confirming; state 2 moves within the menu it has
        // already built.
        boolean resetAfter = true;
        switch(state)
        {
        case 4:
            nextState = 1;
            break;

        case 1:
            nextState = 2;
            break;

        case 7:
            // The chosen row is passed on to the detail screen through savedSelection.
            savedSelection = selection;
            nextState = 11;
            break;

        case 8:
            savedSelection = selection;
            nextState = 9;
            break;

        case 10:
            savedSelection = selection;
            switch(selection)
            {
            case 0:
                nextState = 12;
                break;

            case 1:
                nextState = 13;
                break;

            case 2:
                nextState = 14;
                // The rank list opens at its first row, and back() from it restores row 2 of this
                // menu.
                savedSelection = -1;
                break;

            case 3:
                nextState = 15;
                break;

            case 4:
                nextState = 17;
                break;
            }
            break;

        // returnState records that the exit came from state 21. State 23 uses this to choose how
        // game.investigation is updated.
        case 21:
            returnState = state;
            nextState = 23;
            break;

        case 14:
            savedSelection = selection;
            nextState = 16;
            break;

        case 3:
            switch(selection)
            {
            case 0:
                nextState = 4;
                break;

            case 1:
                nextState = 8;
                break;

            case 2:
                nextState = 6;
                // Keeping row 2 lets back() from the notes screen, whose default branch returns to
                // state 3, reopen on this row.
                savedSelection = selection;
                break;

            case 3:
                nextState = 7;
                break;

            case 4:
                nextState = 10;
                break;
            }
            break;

        case 18:
            nextState = 19;
            break;

        case 19:
            savedSelection = selection;
            nextState = 21;
            break;

        case 22:
            // Returns to the screen the event interrupted. Its builder then reads back the saved
            // values.
            nextState = returnState;
            returnState = 0;
            break;

        case 2:
            navigate(Canvas.FIRE);
            resetAfter = false;
            break;
        }
        if(resetAfter)
            reset();
    }

    public final void back()
    {
        boolean resetAfter = true;
        switch(state)
        {
        case 4:
            nextState = 3;
            break;

        case 3:
            nextState = 23;
            break;

        case 7:
            // The saved rows match the state 3 menu order, so each screen's back() reopens the
            // menu on the row that led to it.
            savedSelection = 3;
            nextState = 3;
            break;

        case 10:
            savedSelection = 4;
            nextState = 3;
            break;

        case 8:
            savedSelection = 1;
            nextState = 3;
            break;

        case 9:
            nextState = 8;
            break;

        case 11:
            nextState = 7;
            break;

        case 2:
            // Leaving from the top level goes back to the map and tells the investigation that the
            // place was left.
            if(level == 1 || level == 0)
            {
                nextState = 4;
                game.investigation.leave();
            } else
            {
                // Deeper levels step up one level without rebuilding.
                navigate(48);
                resetAfter = false;
            }
            break;

        case 12:
        case 13:
        case 15:
        case 17:
            nextState = 10;
            break;

        case 16:
            nextState = 14;
            break;

        case 19:
            // The suspect row is carried to state 20, and back() from there returns to state 19
            // with it still set.
            savedSelection = selection;
            nextState = 20;
            break;

        case 14:
            savedSelection = 2;
            nextState = 10;
            break;

        case 20:
            nextState = 19;
            break;

        // Covers the notes screen and any other state not listed, all of which return to the main
        // menu.
        default:
            nextState = 3;
            break;
        }
        if(resetAfter)
            reset();
    }

    /**
     * The layout depends on state, so it must be called after state is set. States 1 and 2 use the
     * small title area above the summary; the other states use the header band.
     */
    private void setTitle(String title)
    {
        boolean listScreen = true;
        if(state == 2 || state == 1)
        {
            titleAreaWidth = 111;
            titleAreaHeight = 17;
            titleAreaX = 33;
            titleAreaY = 2;
            titleTextY = 6;
            listScreen = false;
        } else
        {
            titleAreaWidth = 172;
            titleAreaHeight = 20;
            titleAreaX = 2;
            titleAreaY = 6;
            titleTextY = 11;
            listScreen = true;
        }
        if(title == null)
        {
            titleWidth = 1;
            titleScrolling = false;
            titleImage = Image.createImage(titleWidth, game.textRenderer.height);
            Graphics graphics = titleImage.getGraphics();
            graphics.setColor(listScreen ? 0x334466 : 0);
            graphics.fillRect(0, 0, titleWidth, game.textRenderer.height);
        } else
        {
            game.textRenderer.setFont((byte)1);
            titleWidth = game.textRenderer.stringWidth(title);
            // A title as wide as the area or wider scrolls; a shorter one is centred.
            if(titleWidth >= titleAreaWidth)
            {
                titleX = titleAreaX + 1;
                titleStep = -1;
                titleScrolling = true;
            } else
            {
                titleX = titleAreaX + (titleAreaWidth - titleWidth) / 2;
                titleScrolling = false;
            }
            // The image background matches what lies under the title area: 0x334466 on list
            // screens, black in states 1 and 2.
            titleImage = game.textRenderer.createImage(title, listScreen ? 0x334466 : 0, titleWidth, game.textRenderer.height, 0);
        }
        dirty |= 4;
    }

    /**
     * Clears every per-screen field, drops state to 0 and sets only bit 1 in dirty. nextState,
     * returnState and the saved fields are kept so the next screen can use them.
     */
    private void reset()
    {
        ready = false;
        state = 0;
        level = 0;
        selection = 0;
        itemCount = 0;
        detail = null;
        scrollX = 6;
        lastTextTime = 0L;
        lastTitleTime = 0L;
        hint = null;
        entries = null;
        titleAreaWidth = 0;
        titleAreaX = 0;
        titleAreaY = 0;
        game.background = null;
        game.lines = null;
        game.scrollOffset = 0;
        game.scrollDir = 0;
        game.titles = null;
        game.itemNames = null;
        icons = null;
        titleImage = null;
        place = null;
        dirty = 1;
        // Commands are removed here and added again by addCommands() once the next screen is
        // built.
        removeCommands();
        System.gc();
    }

    /**
     * Forces a full repaint, including the background, on the next paint().
     */
    public final void markDirty()
    {
        dirty |= 1;
    }

    /**
     * Adds the state's default command, or blankCommand when there is none, plus back, skip or
     * help depending on the state. States 1, 18, 21 and 22 get no second command.
     */
    private void addCommands()
    {
        Command command = getDefaultCommand();
        if(command != null)
            game.canvas.addCommand(command);
        else
            game.canvas.addCommand(blankCommand);
        switch(state)
        {
        case 1:
        case 18:
        case 21:
        case 22:
            break;

        case 2:
            game.canvas.addCommand(game.backCommand);
            break;

        case 3:
            game.canvas.addCommand(game.skipCommand);
            break;

        case 19:
            game.canvas.addCommand(game.helpCommand);
            break;

        default:
            game.canvas.addCommand(game.backCommand);
            break;
        }
    }

    private Command getDefaultCommand()
    {
        Command command = null;
        switch(state)
        {
        case 1:
        case 18:
        case 21:
        case 22:
            command = game.nextCommand;
            break;

        case 2:
        case 3:
        case 10:
        case 19:
            command = game.selectCommand;
            break;

        case 4:
            command = game.startCommand;
            break;

        case 7:
        case 8:
        case 14:
            // The OK command is offered only when the list has rows.
            if(itemCount > 0)
                command = game.okCommand;
            break;

        default:
            break;
        }
        return command;
    }

    /**
     * Removes all eight commands addCommands() can add, so none carry over to the next screen.
     */
    private void removeCommands()
    {
        game.canvas.removeCommand(game.backCommand);
        game.canvas.removeCommand(game.skipCommand);
        game.canvas.removeCommand(game.helpCommand);
        game.canvas.removeCommand(blankCommand);
        game.canvas.removeCommand(game.selectCommand);
        game.canvas.removeCommand(game.nextCommand);
        game.canvas.removeCommand(game.startCommand);
        game.canvas.removeCommand(game.okCommand);
    }

    public SubScreen(Game game)
    {
        this.game = game;
    }

    /**
     * Added in place of a default command when getDefaultCommand() returns null.
     */
    private Command blankCommand = new Command(" ", Command.OK, 1);
    private final Game game;
    /**
     * The state that the next update() in state 0 switches to.
     */
    private byte nextState;
    /**
     * 0 is the switch step between screens; the other values select a branch in update(), paint(),
     * keyPressed(), confirm() and back().
     */
    private byte state;
    /**
     * False until the current state has built its content; paint() uses it to choose between
     * drawing the screen and game.drawScreen.
     */
    private boolean ready;
    /**
     * The menu depth, 1 to 3, in state 2, and 0 after reset().
     */
    private byte level;
    private Image icons[];
    /**
     * In state 2 it holds one byte per level, and in state 4 a packed cell with the column low and
     * the row high. In lists it is the row index, and in state 17 the current percentage.
     */
    private int selection;
    /**
     * In state 2 it holds one count byte per level; in lists it is the row count, and in state 17
     * the target percentage.
     */
    private int itemCount;
    private int titleX;
    private int titleWidth;
    private boolean titleScrolling;
    /**
     * Either +1 or -1, the direction a wide title moves.
     */
    private byte titleStep;
    private Image titleImage;
    private String hint;
    private short entries[];
    /**
     * The state that state 22 goes back to, or 21 when state 23 is reached from the verdict.
     */
    private byte returnState;
    private int savedSelection;
    /**
     * 0 means no level is saved.
     */
    private byte savedLevel;
    /**
     * 0 means no count is saved.
     */
    private int savedItemCount;
    /**
     * The summary lines kept across an event, since reset() nulls game.lines.
     */
    private String savedText[];
    private int eventId;
    /**
     * The x of the marquee on the selected row or in the hint bar; each drawer moves it left by
     * one per paint while its text overflows.
     */
    private int scrollX;
    /**
     * The numbered question or evidence line shown in the hint bar at level 3.
     */
    private String detail;
    /**
     * Repaint bits: 1 whole screen, 2 content area, 4 title, 8 left column, 0x10 right column,
     * 0x20 summary, 0x40 preview, 0x80 hint bar, 0x100 hint scroll bar.
     */
    private int dirty;
    /**
     * The game.lastFrameTime of the last summary or event-text draw, used for the 50-unit limit.
     */
    private long lastTextTime;
    private long lastTitleTime;
    private Place place;
    /**
     * The title region set by setTitle(); drawTitle restores it and keeps scrolling titles moving
     * within it.
     */
    private int titleAreaX;
    private int titleAreaY;
    private int titleAreaWidth;
    private int titleAreaHeight;
    private int titleTextY;
}
