; A small NES program of the project's own that stands in for each game in the pack.
; Mapper 0, one 16 KB PRG bank, one 8 KB CHR bank. Build with make_pack.py.
; BACKDROP is the backdrop colour, one for each entry, so the picture tells which entry runs.

.ifndef BACKDROP
BACKDROP = $01
.endif

PPUCTRL   = $2000
PPUMASK   = $2001
PPUSTATUS = $2002
PPUSCROLL = $2005
PPUADDR   = $2006
PPUDATA   = $2007
OAMDMA    = $4014
JOY1      = $4016
OAM       = $0200           ; sprite 0: Y, tile, attributes, X

.segment "ZEROPAGE"
buttons: .res 1             ; pad 1, A in bit 0 to Right in bit 7

.segment "HEADER"
    .byte "NES", $1A, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0

.segment "CODE"
reset:
    sei
    cld
    ldx #$FF
    txs
    inx
    stx PPUCTRL
    stx PPUMASK
    bit PPUSTATUS
:   bit PPUSTATUS           ; wait two frames for the PPU to warm up
    bpl :-
    lda #$FF                ; hide all 64 sprites
:   sta OAM, x
    inx
    bne :-
:   bit PPUSTATUS
    bpl :-

    lda #$3F                ; palette: backdrop, then the background and sprite colours
    sta PPUADDR
    stx PPUADDR
:   lda palette, x
    sta PPUDATA
    inx
    cpx #32
    bne :-

    lda #$20                ; name table 0: tile 1 over rows 4-7, tile 2 over rows 22-25
    sta PPUADDR
    lda #$80
    sta PPUADDR
    lda #1
    jsr fill_band
    lda #$22
    sta PPUADDR
    lda #$C0
    sta PPUADDR
    lda #2
    jsr fill_band

    lda #120                ; sprite 0 in the middle of the screen
    sta OAM
    sta OAM+3
    lda #3
    sta OAM+1
    lda #0
    sta OAM+2

    bit PPUSTATUS
    lda #0
    sta PPUSCROLL
    sta PPUSCROLL
    lda #$80                ; NMI on at the start of vertical blank
    sta PPUCTRL
    lda #$1E                ; background and sprites, left columns included
    sta PPUMASK
forever:
    jmp forever

; Writes the tile in A 128 times: four rows of the name table.
fill_band:
    ldx #128
:   sta PPUDATA
    dex
    bne :-
    rts

; Reads pad 1, moves the sprite with the d-pad and shows the buttons held:
; A and B pick the sprite's palette, Select and Start its tile.
nmi:
    pha
    txa
    pha
    lda #1
    sta JOY1
    lda #0
    sta JOY1
    ldx #8
:   lda JOY1                ; A, B, Select, Start, Up, Down, Left, Right
    lsr a
    ror buttons
    dex
    bne :-

    lda buttons
    and #$03                ; A and B
    sta OAM+2
    lda buttons
    lsr a
    lsr a
    and #$03                ; Select and Start
    clc
    adc #3
    sta OAM+1
    lda buttons
    and #$10                ; up
    beq :+
    dec OAM
    dec OAM
:   lda buttons
    and #$20                ; down
    beq :+
    inc OAM
    inc OAM
:   lda buttons
    and #$40                ; left
    beq :+
    dec OAM+3
    dec OAM+3
:   lda buttons
    and #$80                ; right
    beq :+
    inc OAM+3
    inc OAM+3
:
    lda #>OAM
    sta OAMDMA
    bit PPUSTATUS
    lda #0
    sta PPUSCROLL
    sta PPUSCROLL
    pla
    tax
    pla
irq:
    rti

palette:
    .byte BACKDROP, $30, $27, $0F
    .byte BACKDROP, $30, $27, $0F
    .byte BACKDROP, $30, $27, $0F
    .byte BACKDROP, $30, $27, $0F
    .byte BACKDROP, $30, $30, $30           ; sprite palette 0: no button
    .byte BACKDROP, $16, $16, $16           ; 1: A
    .byte BACKDROP, $12, $12, $12           ; 2: B
    .byte BACKDROP, $28, $28, $28           ; 3: A and B

.segment "VECTORS"
    .word nmi, reset, irq

.segment "CHARS"
    .res 16, $00                                            ; 0: blank
    .res 16, $FF                                            ; 1: solid, colour 3
    .byte $AA, $55, $AA, $55, $AA, $55, $AA, $55, 0, 0, 0, 0, 0, 0, 0, 0   ; 2: checker, colour 1
    .res 8, $FF                                             ; 3: block (no Select, no Start)
    .res 8, $00
    .byte $FF, $81, $81, $81, $81, $81, $81, $FF            ; 4: frame (Select)
    .res 8, $00
    .byte $18, $18, $18, $FF, $FF, $18, $18, $18            ; 5: cross (Start)
    .res 8, $00
    .byte $AA, $55, $AA, $55, $AA, $55, $AA, $55            ; 6: checker (Select and Start)
    .res 8, $00
