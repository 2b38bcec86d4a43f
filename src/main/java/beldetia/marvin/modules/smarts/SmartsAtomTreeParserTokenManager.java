/*
 * Splits the characters of a SimpleCharStream into Token objects, one per getNextToken call.
 * getNextToken skips whitespace, then startState handles characters that form a token alone and
 * hands everything else to matchNfa, a state machine whose live states sit in stateSet. matchNfa
 * records the latest accepting position in matchedKind and matchedPos, and getNextToken backs the
 * stream up to just past it, so the longest accepted prefix becomes the token. Kinds without a bit
 * in tokenMask are consumed and dropped, and input that no state accepts raises TokenMgrError.
 */
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.PrintStream;

public class SmartsAtomTreeParserTokenManager implements SmartsAtomTreeParserConstants {
    /**
     * Source of characters: readChar, beginToken and backup move its position, and getImage plus
     * the begin/end line and column getters feed createToken and the error report.
     */
    protected SimpleCharStream inputStream;
    /**
     * Indexed by state number, holds the round in which that state was last added; addState skips
     * a state whose entry equals the current round, so addState puts a state into one round's list
     * at most once.
     */
    private final int[] visitedRound = new int[92];
    /**
     * Two halves of 92 entries: matchNfa reads the current character's states from one half while
     * writing the next character's states into the other, and swaps their roles after every
     * character.
     */
    private final int[] stateSet = new int[184];
    /**
     * Character under examination; the matching methods test it, and those that advance overwrite
     * it with the next character from inputStream.
     */
    protected char currentChar;
    /**
     * Only lexical state 0 exists, so SwitchTo keeps this at 0.
     */
    int curLexState;
    int defaultLexState;
    /**
     * One past the last state written into the half of stateSet being filled; matchNfa starts it
     * at 92 so the first successors go into the upper half.
     */
    int stateSetSize;
    /**
     * Compared against visitedRound; matchNfa increments it once per character, and clearStateSet
     * resets it before it can reach Integer.MAX_VALUE.
     */
    int round;
    /**
     * Offset of the last character of the best match so far, counted from the token's first
     * character at 0; getNextToken uses it to decide how many characters to push back.
     */
    int matchedPos;
    /**
     * Kind of the best match so far, Integer.MAX_VALUE while nothing has matched; it also indexes
     * tokenImage and tokenMask.
     */
    int matchedKind;
    // Successor state lists of the NFA, addressed by index ranges
    static final int[] nextStates = new int[]{48, 21, 27, 25, 48, 55, 23, 29, 46, 51, 46, 23, 49, 53, 65, 23, 25, 50, 46, 45, 55, 45, 27, 58, 48, 63, 65, 50, 58, 29, 47, 49, 63, 53, 46, 48, 21, 23, 47, 51, 58, 27, 45, 21, 27, 58, 48, 63, 65, 50, 49, 50, 63, 25, 47, 46, 48, 53, 65, 23, 29, 25, 50, 58, 23, 46, 53, 25, 49, 61, 47, 23, 46, 53, 54, 49, 21, 50, 63, 25, 47, 46, 48, 23, 21, 50, 53, 65, 23, 21, 29, 25, 50, 58, 45, 46, 47, 48, 49, 27, 23, 50, 51, 21, 23, 46, 53, 54, 55, 45, 46, 21, 47, 48, 49, 27, 23, 50, 51, 9, 11, 13, 8, 14};
    /**
     * Indexed by token kind: a non-null entry is that kind's fixed text and becomes the token
     * image, while null marks kinds whose text varies and is read back from the stream.
     */
    public static final String[] tokenImage = new String[]{"", null, null, null, null, "[", "]", null, null, "H", null, null, ":", null, null, null, null, "&", ";", ",", "!", "$(", "(", ")", null, null};
    /**
     * A single lexical state, which is why 0 is the only value SwitchTo accepts.
     */
    public static final String[] lexStateNames = new String[]{"DEFAULT"};
    /**
     * One long per 64 kinds, read as bit (kind & 63) of tokenMask[kind >> 6]; getNextToken returns
     * only kinds whose bit is set and scans past the others.
     */
    static final long[] tokenMask = new long[]{67084001L};
    static final long[] skipMask = new long[]{30L};
    public PrintStream debugStream = System.out;

    public void setDebugStream(PrintStream stream) {
        this.debugStream = stream;
    }

    /**
     * Maps the literal kinds still possible at a position (bits of active) to a state the state
     * machine can continue from, or -1 for none; only bit 9 (512) at position 0 has a
     * continuation, state 92.
     */
    private final int nextState(int pos, long active) {
        switch (pos) {
            case 0:
                if ((active & 512L) != 0L) {
                    return 92;
                }

                return -1;
            default:
                return -1;
        }
    }

    /**
     * Falls back from literal matching to the state machine one position further on; with state -1
     * no case matches, so matchNfa returns after that one character without touching matchedKind.
     */
    private final int moveNextState(int pos, long active) {
        return this.matchNfa(this.nextState(pos, active), pos + 1);
    }

    /**
     * Records a complete match ending at pos and returns the position after it; no further
     * character is read, so the token ends here.
     */
    private final int recordMatchAndAdvance(int pos, int kind) {
        this.matchedKind = kind;
        this.matchedPos = pos;
        return pos + 1;
    }

    /**
     * Records kind as matched at pos, then reads one more character and lets the state machine try
     * to extend the match from state; a longer match found there replaces matchedKind and
     * matchedPos. At end of input the recorded match stands and pos + 1 is returned.
     */
    private final int advanceAndMove(int pos, int kind, int state) {
        this.matchedKind = kind;
        this.matchedPos = pos;

        try {
            this.currentChar = this.inputStream.readChar();
        } catch (IOException e) {
            return pos + 1;
        }

        return this.matchNfa(state, pos + 1);
    }

    /**
     * Dispatches on the token's first character: characters that alone form a token are recorded
     * at position 0, '$' and 'H' may be extended, and any other character starts the state machine
     * at state 0. The returned position is one past the last character read, which getNextToken
     * compares with matchedPos.
     */
    private final int startState() {
        switch (this.currentChar) {
            case '!':
                return this.recordMatchAndAdvance(0, 20);
            case '$':
                return this.readAndMove(2097152L);
            case '&':
                return this.recordMatchAndAdvance(0, 17);
            case '(':
                return this.recordMatchAndAdvance(0, 22);
            case ')':
                return this.recordMatchAndAdvance(0, 23);
            case ',':
                return this.recordMatchAndAdvance(0, 19);
            case ':':
                return this.recordMatchAndAdvance(0, 12);
            case ';':
                return this.recordMatchAndAdvance(0, 18);
            case 'H':
                // For "He": kind 9 is recorded at 0, then state 92 accepts 'e' at position 1 as
                // kind 16, giving a two-character kind 16 token. For "H]": nothing accepts ']',
                // matchedPos stays 0 with curPos 2, so getNextToken pushes one character back and
                // returns "H" as kind 9.
                return this.advanceAndMove(0, 9, 92);
            case '[':
                return this.recordMatchAndAdvance(0, 5);
            case ']':
                return this.recordMatchAndAdvance(0, 6);
            default:
                // No literal token starts with this character, so the state machine begins at
                // state 0, position 0, with nothing matched yet.
                return this.matchNfa(0, 0);
        }
    }

    /**
     * Handles the character after '$': only "$(" with its kind bit present in active becomes kind
     * 21, ending at position 1. Any other character goes to moveNextState, which for the active
     * value startState passes finds no state, so matchedKind stays unset and getNextToken reports
     * an error.
     */
    private final int readAndMove(long active) {
        try {
            this.currentChar = this.inputStream.readChar();
        } catch (IOException e) {
            this.nextState(0, active);
            // Input ended right after '$'; nothing has been matched, so getNextToken turns this
            // into an error at end of input.
            return 1;
        }

        switch (this.currentChar) {
            case '(':
                if ((active & 2097152L) != 0L) {
                    return this.recordMatchAndAdvance(1, 21);
                }
            // A '(' whose bit is absent from active also falls through to here.
            default:
                return this.moveNextState(0, active);
        }
    }

    /**
     * Adds a state to the list being built unless this round already added it; the direct stateSet
     * writes elsewhere do not make this check.
     */
    private final void addState(int state) {
        if (this.visitedRound[state] != this.round) {
            this.stateSet[this.stateSetSize++] = state;
            this.visitedRound[state] = this.round;
        }

    }

    /**
     * Copies nextStates[start] through nextStates[end], both ends inclusive, with no duplicate
     * check.
     */
    private final void addStateRange(int start, int end) {
        do {
            this.stateSet[this.stateSetSize++] = nextStates[start];
        } while (start++ != end);

    }

    private final void addTwoStates(int first, int second) {
        this.addState(first);
        this.addState(second);
    }

    /**
     * Same inclusive range as addStateRange but through addState, so duplicates are dropped; (0,
     * 2) adds nextStates[0], [1] and [2], which are states 48, 21 and 27.
     */
    private final void addStateRangeIfNew(int start, int end) {
        do {
            this.addState(nextStates[start]);
        } while (start++ != end);

    }

    /**
     * Adds the two successors stored at start and start + 1, skipping any already added this
     * round.
     */
    private final void addStatePair(int start) {
        this.addState(nextStates[start]);
        this.addState(nextStates[start + 1]);
    }

    // Runs the NFA from the given state; the state set is double-buffered in its two halves
    private final int matchNfa(int initialState, int curPos) {
        // startsAt is the low end of the half being read; index counts down from the end of that
        // half's list toward it.
        int startsAt = 0;
        // The start state sits at index 0 while its successors are written from 92 upward, so
        // reading and writing never share entries.
        this.stateSetSize = 92;
        int index = 1;
        this.stateSet[0] = initialState;

        // Collects the kind accepted at the current character; most branches lower it only when
        // their kind is smaller, so the smallest accepting kind usually wins at each position.
        int kind = Integer.MAX_VALUE;
        while (true) {
            // Before the counter reaches Integer.MAX_VALUE, visitedRound is reset so stale entries
            // cannot equal a later round and block states from being added.
            if (++this.round == Integer.MAX_VALUE) {
                this.clearStateSet();
            }

            // Characters below 64 are tested as bits of a 64-bit mask directly; the next branch
            // uses the low six bits for 64 to 127, and larger characters land in the last branch,
            // where no state has a transition.
            if (this.currentChar < 64) {
                long charBit = 1L << this.currentChar;

                do {
                    switch (this.stateSet[--index]) {
                        case 0:
                            // 287948901175001088L is the character class shared by states 0, 2, 4,
                            // 7, 19, 40, 43 and 92, so all of them accept the same characters;
                            // later comments call it the shared mask.
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 7) {
                                    kind = 7;
                                }
                            } else if ((0x2000e00800000000L & charBit) != 0L) {
                                if (kind > 25) {
                                    kind = 25;
                                }
                            } else if (this.currentChar == 43) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                // A '+' can start a run: state 39 continues on further '+' and
                                // state 40 on characters in the shared mask, each keeping kind 24.
                                this.addTwoStates(39, 40);
                            } else if (this.currentChar == 42 && kind > 16) {
                                kind = 16;
                            }

                            // This test is separate from the chain above, so it runs whatever that
                            // chain chose.
                            if (this.currentChar == 45) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                // '-' is handled like '+', with state 42 looping on '-' and state
                                // 43 on the shared mask.
                                this.addTwoStates(42, 43);
                            } else if (this.currentChar == 47) {
                                // '/' moves to state 35, which accepts kind 25 when the next
                                // character is '?', so "/?" is a two-character kind 25 match.
                                this.stateSet[this.stateSetSize++] = 35;
                            } else if (this.currentChar == 35) {
                                // '#' leads to state 19, which accepts kind 16 on characters in
                                // the shared mask and loops on them.
                                this.addState(19);
                            }
                            break;
                        case 2:
                        // State 92 is where the match continues after 'H', and it shares state 2's
                        // loop: each character in the shared mask extends a kind 10 match.
                        case 92:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 10) {
                                    kind = 10;
                                }

                                this.addState(2);
                            }
                            break;
                        case 4:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 11) {
                                    kind = 11;
                                }

                                // State 4 loops on itself, so a kind 11 match grows by one
                                // character for each accepted character.
                                this.stateSet[this.stateSetSize++] = 4;
                            }
                            break;
                        case 7:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 15) {
                                    kind = 15;
                                }

                                // State 7 accepts kind 15 and moves to state 8, where one trailing
                                // '?' extends the kind 15 match.
                                this.stateSet[this.stateSetSize++] = 8;
                            }
                            break;
                        case 8:
                            if (this.currentChar == 63 && kind > 15) {
                                kind = 15;
                            }
                            break;
                        case 18:
                            // State 18 reaches state 19 on '#', just as state 0 does.
                            if (this.currentChar == 35) {
                                this.addState(19);
                            }
                            break;
                        case 19:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 16) {
                                    kind = 16;
                                }

                                this.addState(19);
                            }
                            break;
                        case 20:
                            if (this.currentChar == 42) {
                                kind = 16;
                            }
                            break;
                        case 34:
                            // State 34 repeats state 0's single-character kind 25 test for
                            // characters below 64.
                            if ((0x2000e00800000000L & charBit) != 0L && kind > 25) {
                                kind = 25;
                            }
                            break;
                        case 35:
                            if (this.currentChar == 63 && kind > 25) {
                                kind = 25;
                            }
                            break;
                        case 36:
                            if (this.currentChar == 47) {
                                this.stateSet[this.stateSetSize++] = 35;
                            }
                            break;
                        case 38:
                            // State 38 repeats state 0's '+' transition.
                            if (this.currentChar == 43) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addTwoStates(39, 40);
                            }
                            break;
                        case 39:
                            if (this.currentChar == 43) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addState(39);
                            }
                            break;
                        case 40:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addState(40);
                            }
                            break;
                        case 41:
                            // State 41 repeats state 0's '-' transition.
                            if (this.currentChar == 45) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addTwoStates(42, 43);
                            }
                            break;
                        case 42:
                            if (this.currentChar == 45) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addState(42);
                            }
                            break;
                        case 43:
                            if ((287948901175001088L & charBit) != 0L) {
                                if (kind > 24) {
                                    kind = 24;
                                }

                                this.addState(43);
                            }
                    }
                } while (index != startsAt);
            } else if (this.currentChar < 128) {
                // The bit index is the character minus 64, so one mask covers 64 to 127.
                long charBit = 1L << (this.currentChar & 63);

                do {
                    switch (this.stateSet[--index]) {
                        case 0:
                            // Characters in this mask end a kind 16 match at once; because the
                            // chain is else-if, they add no successors from this chain, while the
                            // second chain below still runs.
                            if ((0x2e9ca4c02e9ca4cL & charBit) != 0L) {
                                if (kind > 16) {
                                    kind = 16;
                                }
                            } else if ((0x4000000010000000L & charBit) != 0L) {
                                if (kind > 25) {
                                    kind = 25;
                                }
                            } else if (this.currentChar == 100) {
                                // Each letter here adds the states that may follow it, so a longer
                                // name found on later characters overrides a shorter one.
                                this.addTwoStates(76, 25);
                            } else if (this.currentChar == 101) {
                                // 'e' adds states 48, 21 and 27, which accept 'u', 'r' and 's', so
                                // "eu", "er" and "es" end as two-character kind 16 matches.
                                this.addStateRangeIfNew(0, 2);
                            } else if (this.currentChar == 114) {
                                this.addStateRangeIfNew(3, 9);
                            } else if (this.currentChar == 103) {
                                this.addStateRangeIfNew(10, 12);
                            } else if (this.currentChar == 122) {
                                this.addTwoStates(29, 21);
                            } else if (this.currentChar == 116) {
                                this.addStateRangeIfNew(13, 20);
                            } else if (this.currentChar == 97) {
                                this.addStateRangeIfNew(21, 27);
                            } else if (this.currentChar == 109) {
                                this.addStateRangeIfNew(28, 32);
                            } else if (this.currentChar == 108) {
                                this.addStateRangeIfNew(33, 36);
                            } else if (this.currentChar == 104) {
                                this.addStateRangeIfNew(37, 41);
                            } else if (this.currentChar == 68) {
                                // Most upper-case letters reuse the successor list of their
                                // lower-case form; 'A' uses a different range from 'a'.
                                this.addTwoStates(76, 25);
                            } else if (this.currentChar == 69) {
                                this.addStateRangeIfNew(0, 2);
                            } else if (this.currentChar == 82) {
                                this.addStateRangeIfNew(3, 9);
                            } else if (this.currentChar == 71) {
                                this.addStateRangeIfNew(10, 12);
                            } else if (this.currentChar == 90) {
                                this.addTwoStates(29, 21);
                            } else if (this.currentChar == 84) {
                                this.addStateRangeIfNew(13, 20);
                            } else if (this.currentChar == 65) {
                                this.addStateRangeIfNew(42, 49);
                            } else if (this.currentChar == 77) {
                                this.addStateRangeIfNew(28, 32);
                            } else if (this.currentChar == 76) {
                                this.addStateRangeIfNew(33, 36);
                            } else if (this.currentChar == 72) {
                                this.addStateRangeIfNew(37, 41);
                            } else if (this.currentChar == 120) {
                                this.addState(23);
                            } else if (this.currentChar == 88) {
                                this.addState(23);
                            } else if (this.currentChar == 64) {
                                // '@' moves to state 16, where a second '@' is accepted as kind
                                // 15.
                                this.stateSet[this.stateSetSize++] = 16;
                            }

                            // A second chain, independent of the first: one character can add
                            // successors through both, such as 'H', which adds nextStates[37..41]
                            // above and state 2 below unless an earlier test in this chain takes
                            // it.
                            if ((0x44010201040012L & charBit) != 0L) {
                                if (kind > 11) {
                                    kind = 11;
                                }

                                this.stateSet[this.stateSetSize++] = 4;
                            } else if (this.currentChar == 112) {
                                this.addStateRangeIfNew(50, 56);
                            } else if (this.currentChar == 102) {
                                this.addTwoStates(23, 50);
                            } else if (this.currentChar == 115) {
                                this.addStateRangeIfNew(57, 63);
                            } else if (this.currentChar == 110) {
                                this.addStateRangeIfNew(64, 70);
                            } else if (this.currentChar == 98) {
                                this.addStateRangeIfNew(71, 74);
                            } else if (this.currentChar == 73) {
                                this.addTwoStates(29, 21);
                            } else if (this.currentChar == 80) {
                                this.addStateRangeIfNew(75, 82);
                            } else if (this.currentChar == 70) {
                                this.addStateRangeIfNew(83, 85);
                            } else if (this.currentChar == 83) {
                                this.addStateRangeIfNew(86, 93);
                            } else if (this.currentChar == 78) {
                                this.addStateRangeIfNew(64, 70);
                            } else if (this.currentChar == 99) {
                                this.addStateRangeIfNew(94, 102);
                            } else if (this.currentChar == 66) {
                                this.addStateRangeIfNew(103, 108);
                            } else if (this.currentChar == 67) {
                                this.addStateRangeIfNew(109, 118);
                            } else if (this.currentChar == 92) {
                                // '\\' leads to state 35 just as '/' does below 64, so '\\'
                                // followed by '?' is kind 25.
                                this.stateSet[this.stateSetSize++] = 35;
                            } else if (this.currentChar == 111) {
                                this.addState(27);
                            } else if (this.currentChar == 121) {
                                this.addState(25);
                            } else if (this.currentChar == 105) {
                                this.addState(29);
                            } else if (this.currentChar == 79) {
                                this.addState(27);
                            } else if (this.currentChar == 89) {
                                this.addState(25);
                            } else if (this.currentChar == 75) {
                                this.addState(21);
                            } else if (this.currentChar == 64) {
                                if (kind > 15) {
                                    kind = 15;
                                }

                                this.addStateRangeIfNew(119, 123);
                            } else if (this.currentChar == 72) {
                                // State 2 then loops on the shared mask as kind 10.
                                this.stateSet[this.stateSetSize++] = 2;
                            }
                            break;
                        case 1:
                            if (this.currentChar == 72) {
                                this.stateSet[this.stateSetSize++] = 2;
                            }
                            break;
                        case 3:
                            // State 3 repeats state 0's kind 11 test and also enters the state 4
                            // loop.
                            if ((0x44010201040012L & charBit) != 0L) {
                                if (kind > 11) {
                                    kind = 11;
                                }

                                this.stateSet[this.stateSetSize++] = 4;
                            }
                            break;
                        case 5:
                        case 16:
                            // States 5 and 16 share this '@' transition; reached from state 0 on
                            // '@', state 16 makes "@@" a kind 15 match that keeps the longer
                            // successors open.
                            if (this.currentChar == 64) {
                                if (kind > 15) {
                                    kind = 15;
                                }

                                this.addStateRangeIfNew(119, 123);
                            }
                            break;
                        case 6:
                            if (this.currentChar == 76) {
                                this.addState(7);
                            }
                            break;
                        // States 9, 11, 13 and 14 start two-letter sequences after '@': "AL",
                        // "SP", "OH", "TH" and "TB" each reach state 7, which needs one character
                        // from the shared mask to accept kind 15.
                        case 9:
                            if (this.currentChar == 65) {
                                this.stateSet[this.stateSetSize++] = 6;
                            }
                            break;
                        case 10:
                            if (this.currentChar == 80) {
                                this.addState(7);
                            }
                            break;
                        case 11:
                            if (this.currentChar == 83) {
                                this.stateSet[this.stateSetSize++] = 10;
                            }
                            break;
                        case 12:
                            if (this.currentChar == 72) {
                                this.addState(7);
                            }
                            break;
                        case 13:
                            if (this.currentChar == 79) {
                                this.addState(12);
                            }
                            break;
                        case 14:
                            if (this.currentChar == 84) {
                                this.addTwoStates(12, 15);
                            }
                            break;
                        case 15:
                            if (this.currentChar == 66) {
                                this.addState(7);
                            }
                            break;
                        case 17:
                            if (this.currentChar == 64) {
                                this.stateSet[this.stateSetSize++] = 16;
                            }
                            break;
                        case 20:
                            if ((0x2e9ca4c02e9ca4cL & charBit) != 0L && kind > 16) {
                                kind = 16;
                            }
                            break;
                        // Most states from here on spell multi-letter names: each either accepts
                        // one final lower-case letter as kind 16 or, on a leading letter, adds
                        // that letter's successor list; for example state 22 takes 'K' and state
                        // 21 then accepts 'r'.
                        case 21:
                            if (this.currentChar == 114 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 22:
                            if (this.currentChar == 75) {
                                this.addState(21);
                            }
                            break;
                        case 23:
                            if (this.currentChar == 101 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 24:
                            if (this.currentChar == 88) {
                                this.addState(23);
                            }
                            break;
                        case 25:
                            if (this.currentChar == 98 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 26:
                            if (this.currentChar == 89) {
                                this.addState(25);
                            }
                            break;
                        case 27:
                            if (this.currentChar == 115 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 28:
                            if (this.currentChar == 79) {
                                this.addState(27);
                            }
                            break;
                        case 29:
                            if (this.currentChar == 110 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 30:
                            if (this.currentChar == 105) {
                                this.addState(29);
                            }
                            break;
                        case 31:
                            if (this.currentChar == 120) {
                                this.addState(23);
                            }
                            break;
                        case 32:
                            if (this.currentChar == 121) {
                                this.addState(25);
                            }
                            break;
                        case 33:
                            if (this.currentChar == 111) {
                                this.addState(27);
                            }
                            break;
                        case 34:
                            if ((0x4000000010000000L & charBit) != 0L && kind > 25) {
                                kind = 25;
                            }
                            break;
                        case 37:
                            if (this.currentChar == 92) {
                                this.stateSet[this.stateSetSize++] = 35;
                            }
                            break;
                        case 44:
                            if (this.currentChar == 67) {
                                this.addStateRangeIfNew(109, 118);
                            }
                            break;
                        case 45:
                            if (this.currentChar == 108 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 46:
                            if (this.currentChar == 97 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 47:
                            if (this.currentChar == 111 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 48:
                            if (this.currentChar == 117 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 49:
                            if (this.currentChar == 100 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 50:
                            if (this.currentChar == 109 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 51:
                            if (this.currentChar == 102 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 52:
                            if (this.currentChar == 66) {
                                this.addStateRangeIfNew(103, 108);
                            }
                            break;
                        case 53:
                            if (this.currentChar == 105 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 54:
                            if (this.currentChar == 107 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 55:
                            if (this.currentChar == 104 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 56:
                            if (this.currentChar == 99) {
                                this.addStateRangeIfNew(94, 102);
                            }
                            break;
                        case 57:
                            if (this.currentChar == 72) {
                                this.addStateRangeIfNew(37, 41);
                            }
                            break;
                        case 58:
                            if (this.currentChar == 103 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 59:
                            if (this.currentChar == 76) {
                                this.addStateRangeIfNew(33, 36);
                            }
                            break;
                        case 60:
                            if (this.currentChar == 78) {
                                this.addStateRangeIfNew(64, 70);
                            }
                            break;
                        case 61:
                            if (this.currentChar == 112 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 62:
                            if (this.currentChar == 77) {
                                this.addStateRangeIfNew(28, 32);
                            }
                            break;
                        case 63:
                            if (this.currentChar == 116 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 64:
                            if (this.currentChar == 65) {
                                this.addStateRangeIfNew(42, 49);
                            }
                            break;
                        case 65:
                            if (this.currentChar == 99 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 66:
                            if (this.currentChar == 83) {
                                this.addStateRangeIfNew(86, 93);
                            }
                            break;
                        case 67:
                            if (this.currentChar == 84) {
                                this.addStateRangeIfNew(13, 20);
                            }
                            break;
                        case 68:
                            if (this.currentChar == 70) {
                                this.addStateRangeIfNew(83, 85);
                            }
                            break;
                        case 69:
                            if (this.currentChar == 90) {
                                this.addTwoStates(29, 21);
                            }
                            break;
                        case 70:
                            if (this.currentChar == 71) {
                                this.addStateRangeIfNew(10, 12);
                            }
                            break;
                        case 71:
                            if (this.currentChar == 82) {
                                this.addStateRangeIfNew(3, 9);
                            }
                            break;
                        case 72:
                            if (this.currentChar == 80) {
                                this.addStateRangeIfNew(75, 82);
                            }
                            break;
                        case 73:
                            if (this.currentChar == 73) {
                                this.addTwoStates(29, 21);
                            }
                            break;
                        case 74:
                            if (this.currentChar == 69) {
                                this.addStateRangeIfNew(0, 2);
                            }
                            break;
                        case 75:
                            if (this.currentChar == 68) {
                                this.addTwoStates(76, 25);
                            }
                            break;
                        case 76:
                            if (this.currentChar == 121 && kind > 16) {
                                kind = 16;
                            }
                            break;
                        case 77:
                            if (this.currentChar == 104) {
                                this.addStateRangeIfNew(37, 41);
                            }
                            break;
                        case 78:
                            if (this.currentChar == 108) {
                                this.addStateRangeIfNew(33, 36);
                            }
                            break;
                        case 79:
                            if (this.currentChar == 98) {
                                this.addStateRangeIfNew(71, 74);
                            }
                            break;
                        case 80:
                            if (this.currentChar == 110) {
                                this.addStateRangeIfNew(64, 70);
                            }
                            break;
                        case 81:
                            if (this.currentChar == 109) {
                                this.addStateRangeIfNew(28, 32);
                            }
                            break;
                        case 82:
                            if (this.currentChar == 97) {
                                this.addStateRangeIfNew(21, 27);
                            }
                            break;
                        case 83:
                            if (this.currentChar == 115) {
                                this.addStateRangeIfNew(57, 63);
                            }
                            break;
                        case 84:
                            if (this.currentChar == 116) {
                                this.addStateRangeIfNew(13, 20);
                            }
                            break;
                        case 85:
                            if (this.currentChar == 102) {
                                this.addTwoStates(23, 50);
                            }
                            break;
                        case 86:
                            if (this.currentChar == 122) {
                                this.addTwoStates(29, 21);
                            }
                            break;
                        case 87:
                            if (this.currentChar == 103) {
                                this.addStateRangeIfNew(10, 12);
                            }
                            break;
                        case 88:
                            if (this.currentChar == 114) {
                                this.addStateRangeIfNew(3, 9);
                            }
                            break;
                        case 89:
                            if (this.currentChar == 112) {
                                this.addStateRangeIfNew(50, 56);
                            }
                            break;
                        case 90:
                            if (this.currentChar == 101) {
                                this.addStateRangeIfNew(0, 2);
                            }
                            break;
                        case 91:
                            if (this.currentChar == 100) {
                                this.addTwoStates(76, 25);
                            }
                            break;
                        // After 'H', a following 's', 'g', 'f', 'o' or 'e' gives a two-character
                        // kind 16 match that replaces the kind 9 recorded for 'H' alone.
                        case 92:
                            if (this.currentChar == 115) {
                                if (kind > 16) {
                                    kind = 16;
                                }
                            } else if (this.currentChar == 103) {
                                if (kind > 16) {
                                    kind = 16;
                                }
                            } else if (this.currentChar == 102) {
                                if (kind > 16) {
                                    kind = 16;
                                }
                            } else if (this.currentChar == 111) {
                                if (kind > 16) {
                                    kind = 16;
                                }
                            } else if (this.currentChar == 101 && kind > 16) {
                                kind = 16;
                            }
                    }
                } while (index != startsAt);
            } else {
                long charBit = 1L << (this.currentChar & 63);

                // No state moves on a character of 128 or more, so this loop only drains the list
                // and adds nothing; the scan then stops before this character.
                while (true) {
                    switch (this.stateSet[--index]) {
                    }

                    if (index == startsAt) {
                        break;
                    }
                }
            }

            // Later positions overwrite earlier ones, so matchedPos ends at the last position that
            // any state accepted.
            if (kind != Integer.MAX_VALUE) {
                this.matchedKind = kind;
                this.matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }

            ++curPos;
            // Swap halves: the list just built becomes the one to read, with index at its end;
            // writing restarts at the old startsAt, and startsAt flips between 0 and 92. If no
            // state was added, index equals the new startsAt and no longer match is possible.
            // Example: reading from 0 with successors written at 92..94 gives index 95,
            // stateSetSize 0 and startsAt 92.
            index = this.stateSetSize;
            this.stateSetSize = startsAt;
            if (index == (startsAt = 92 - startsAt)) {
                break;
            }

            try {
                // End of input ends the scan, and the best match recorded so far stands.
                this.currentChar = this.inputStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }

        return curPos;
    }

    /**
     * visitedRound starts as zeros and round is incremented to 1 before its first use, so no state
     * starts out marked as added.
     */
    public SmartsAtomTreeParserTokenManager(SimpleCharStream stream) {
        this.curLexState = 0;
        this.defaultLexState = 0;
        this.inputStream = stream;
    }

    /**
     * lexState must be 0; SwitchTo throws TokenMgrError for any other value.
     */
    public SmartsAtomTreeParserTokenManager(SimpleCharStream stream, int lexState) {
        this(stream);
        this.SwitchTo(lexState);
    }

    /**
     * Prepares this manager for a new stream: clears the match position and the visited marks so
     * nothing from the previous input carries over.
     */
    public void reset(SimpleCharStream stream) {
        this.matchedPos = this.stateSetSize = 0;
        this.curLexState = this.defaultLexState;
        this.inputStream = stream;
        this.clearStateSet();
    }

    /**
     * Sets round just above Integer.MIN_VALUE and every visitedRound entry to Integer.MIN_VALUE, a
     * value round does not reach again before the next reset, so every state counts as not yet
     * added.
     */
    private final void clearStateSet() {
        this.round = -2147483647;

        for (int i = 92; i-- > 0; this.visitedRound[i] = Integer.MIN_VALUE) {
        }

    }

    public void resetWithState(SimpleCharStream stream, int lexState) {
        this.reset(stream);
        this.SwitchTo(lexState);
    }

    public void SwitchTo(int lexState) {
        // Only 0 passes this range check, matching the single entry in lexStateNames.
        if (lexState < 1 && lexState >= 0) {
            this.curLexState = lexState;
        } else {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        }
    }

    /**
     * Builds a token of matchedKind over the characters the stream marks as the current token:
     * fixed-text kinds take their image from tokenImage, others from inputStream.getImage(), and
     * positions come from the stream's begin and end markers. It relies on getNextToken having
     * already backed the stream up to the end of the match.
     */
    protected Token createToken() {
        Token token = Token.newToken(this.matchedKind);
        token.kind = this.matchedKind;
        String literal = tokenImage[this.matchedKind];
        token.image = literal == null ? this.inputStream.getImage() : literal;
        token.beginLine = this.inputStream.getBeginLine();
        token.beginColumn = this.inputStream.getBeginColumn();
        token.endLine = this.inputStream.getEndLine();
        token.endColumn = this.inputStream.getEndColumn();
        return token;
    }

    /**
     * Returns the next token, skipping whitespace and kinds absent from tokenMask, or a kind 0
     * token when the stream ends before a token starts; throws TokenMgrError when the remaining
     * input has no accepted prefix.
     */
    public Token getNextToken() {
        Object specialToken = null;
        int curPos = 0;

        while (true) {
            int errorColumn;
            int errorLine;
            while (true) {
                try {
                    // beginToken marks where the token starts; when it fails no characters remain,
                    // and kind 0 is returned with tokenImage[0] as its image.
                    this.currentChar = this.inputStream.beginToken();
                } catch (IOException e) {
                    this.matchedKind = 0;
                    return this.createToken();
                }

                try {
                    this.inputStream.backup(0);

                    while (true) {
                        // Characters up to 32 whose bit is set in this mask are skipped by
                        // starting the token again after them, so they never appear in a token
                        // image.
                        if (this.currentChar <= 32 && (4294977024L & 1L << this.currentChar) != 0L) {
                            this.currentChar = this.inputStream.beginToken();
                            continue;
                        }
                        break;
                    }
                } catch (IOException e) {
                    // Input ran out while skipping; the outer loop calls beginToken again, and its
                    // failure produces the kind 0 token.
                    continue;
                }

                // Reset before each attempt; Integer.MAX_VALUE marks that nothing has been
                // accepted.
                this.matchedKind = Integer.MAX_VALUE;
                this.matchedPos = 0;
                curPos = this.startState();
                // No prefix matched, so control falls through to error reporting.
                if (this.matchedKind == Integer.MAX_VALUE) {
                    break;
                }

                // Pushes back characters read past the match: for "++]" curPos is 3 and matchedPos
                // 1, so one character, ']', is pushed back and starts the next token.
                if (this.matchedPos + 1 < curPos) {
                    this.inputStream.backup(curPos - this.matchedPos - 1);
                }

                // A matched kind without a tokenMask bit is consumed but not returned, and the
                // loop scans for the next token.
                if ((tokenMask[this.matchedKind >> 6] & 1L << (this.matchedKind & 63)) != 0L) {
                    Token token = this.createToken();
                    return token;
                }
            }

            // The error position starts at the end of the characters read; a one-character
            // lookahead then decides whether the input ended there.
            errorLine = this.inputStream.getEndLine();
            errorColumn = this.inputStream.getEndColumn();
            String errorAfter = null;
            boolean eofSeen = false;

            try {
                this.inputStream.readChar();
                this.inputStream.backup(1);
            } catch (IOException e) {
                // At end of input the reported position moves past the rejected character: to the
                // next line after a line feed or carriage return, otherwise one column on.
                eofSeen = true;
                errorAfter = curPos <= 1 ? "" : this.inputStream.getImage();
                if (this.currentChar == 10 || this.currentChar == 13) {
                    ++errorLine;
                    errorColumn = 0;
                } else {
                    ++errorColumn;
                }
            }

            if (!eofSeen) {
                this.inputStream.backup(1);
                // errorAfter is the text read before the rejected character, empty when curPos is
                // at most 1, as when the first character itself is rejected.
                errorAfter = curPos <= 1 ? "" : this.inputStream.getImage();
            }

            // The error carries whether end of input was hit, the lexical state, the position, the
            // preceding text and the rejected character.
            throw new TokenMgrError(eofSeen, this.curLexState, errorLine, errorColumn, errorAfter, this.currentChar, 0);
        }
    }
}
