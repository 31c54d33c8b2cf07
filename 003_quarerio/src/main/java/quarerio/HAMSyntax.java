/*
 * Tokenizes one line of HAM source for RSyntaxTextArea. getTokenList splits the segment into
 * comment, whitespace and word runs, and addToken upgrades a word found in the map from
 * getWordsToHighlight to its reserved-word type. Words starting with $ become hex literals and all
 * others start as identifiers. Each call ends with a null token and ignores initialTokenType, so
 * nothing carries over between lines.
 */
package quarerio;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Syntax colouring of HAM source: the 16 mnemonics, the directives .code .data .def, $ hex
 * numbers, and comments from # or ; to the end of the line.
 */
public class HAMSyntax extends AbstractTokenMaker {

    private static final String[] OPCODES = {"nop", "lda", "sta", "add", "and", "jmp", "jpz", "neg",
                                             "rar", "in", "out", "ldi", "sti", "jsr", "rts", "gps"};

    @Override
    public TokenMap getWordsToHighlight() {
        TokenMap words = new TokenMap(true);    // hasm lowercases its source, so any case matches
        for (String op : OPCODES)
            words.put(op, Token.RESERVED_WORD);
        words.put(".code", Token.RESERVED_WORD_2);
        words.put(".data", Token.RESERVED_WORD_2);
        words.put(".def", Token.RESERVED_WORD_2);
        return words;
    }

    @Override
    public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {
        // Only identifiers are looked up, so a $ literal or comment text never becomes a keyword,
        // and a label such as loop: keeps its colon and so matches nothing.
        if (tokenType == Token.IDENTIFIER) {
            // -1 means the word has no entry.
            int value = wordsToHighlight.get(segment, start, end);
            if (value != -1)
                tokenType = value;
        }
        super.addToken(segment, start, end, tokenType, startOffset);
    }

    @Override
    public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
        resetTokenList();
        int end = text.offset + text.count;
        // shift turns an offset in the segment's array into a document offset for each token.
        int shift = startOffset - text.offset;
        int i = text.offset;
        while (i < end) {
            int start = i;
            char c = text.array[i];
            int type;
            // # or ; takes the rest of the line as one comment, so the ; ending an instruction
            // also starts a comment token.
            if (c == '#' || c == ';') {
                type = Token.COMMENT_EOL;
                i = end;
            } else if (c == ' ' || c == '\t') {
                type = Token.WHITESPACE;
                while (i < end && (text.array[i] == ' ' || text.array[i] == '\t'))
                    i++;
            } else {
                type = (c == '$') ? Token.LITERAL_NUMBER_HEXADECIMAL : Token.IDENTIFIER;
                // A word ends at a blank, a tab or a ;, so "lda;" gives lda followed by a comment.
                while (i < end && text.array[i] != ' ' && text.array[i] != '\t' && text.array[i] != ';')
                    i++;
            }
            // addToken takes an inclusive end, hence i - 1.
            addToken(text, start, i - 1, type, shift + start);
        }
        addNullToken();
        return firstToken;
    }
}
